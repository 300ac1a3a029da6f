/*
 * Declares an empty class in the jobs package, with no fields or methods.
 */
package org.pelnetro.rcp.jobs;

public class CMSSigningJob
{

}
