/*
 * Mutable holder for two integer key indexes, pvk and cvk, each with a plain getter and setter.
 */
package com.i2c.hsmwrapper;

public class HSMKeysInfo
{
	private int pvkIndex;
	private int cvkIndex;

	public int getCvkIndex()
	{
		return cvkIndex;
	}
	public int getPvkIndex()
	{
		return pvkIndex;
	}

	public void setCvkIndex(int cvkIndex)
	{
		this.cvkIndex = cvkIndex;
	}
	public void setPvkIndex(int pvkIndex)
	{
		this.pvkIndex = pvkIndex;
	}
	
}
