/*
 * Mutable holder for the HSM row that HSMManager reads from the hsms table; its ID is handed to
 * the HSM connection pool wrapper, and address and port appear in the text built when connecting
 * fails.
 */
package com.i2c.hsmwrapper;

public class HSMInfo
{
	private int hsmID;
	private String hsmIpAddress;
	/**
	 * Stays 0 when the port_id column is null or blank, because HSMManager then skips this setter.
	 */
	private int portNo;
	private String hsmStatus;
	private String hsmProtocol;
	public int getHsmID()
	{
		return hsmID;
	}
	public String getHsmIpAddress()
	{
		return hsmIpAddress;
	}
	public String getHsmProtocol()
	{
		return hsmProtocol;
	}
	public String getHsmStatus()
	{
		return hsmStatus;
	}
	public int getPortNo()
	{
		return portNo;
	}
	public void setHsmID(int hsmID)
	{
		this.hsmID = hsmID;
	}
	public void setHsmIpAddress(String hsmIpAddress)
	{
		this.hsmIpAddress = hsmIpAddress;
	}
	public void setHsmProtocol(String hsmProtocol)
	{
		this.hsmProtocol = hsmProtocol;
	}
	public void setHsmStatus(String hsmStatus)
	{
		this.hsmStatus = hsmStatus;
	}
	public void setPortNo(int portNo)
	{
		this.portNo = portNo;
	}

	

}
