package org.pelnetro.core.encryption;

import org.pelnetro.core.tools.DefaulteParapherParameters;

/**
 * Parameters shared by every encryption format: the encryption alias and the files to process.
 */
public abstract class DefaultEncryptionParameters extends DefaulteParapherParameters {

	/**
	 * The encryption alias, so encryption jobs pick the encryption key rather than the signing
	 * one.
	 */
	public String getAlias() {
		return getEncryptionAlias();
	}
}
