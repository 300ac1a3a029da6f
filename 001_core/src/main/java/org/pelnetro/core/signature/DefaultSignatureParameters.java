package org.pelnetro.core.signature;

import org.pelnetro.core.tools.DefaulteParapherParameters;

/**
 * Parameters shared by every signature format: the signing alias and the files to sign.
 */
public abstract class DefaultSignatureParameters extends DefaulteParapherParameters {

	/**
	 * The signing alias selects the key and chain the job signs with.
	 */
	public String getAlias() {
		return getSignatureAlias();
	}
}
