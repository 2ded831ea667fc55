/*
 * Mutable holder for one card's number, expiry date and service code; HSMManager fills it from the
 * cards and card_programs query and reads it to build CVV and CVC requests.
 */
package com.i2c.hsmwrapper;

import java.util.Date;

public class CardInfo
{
	private String cardNo;
	private Date expiryDate;
	private String serviceCode;
	public String getCardNo()
	{
		return cardNo;
	}
	public Date getExpiryDate()
	{
		return expiryDate;
	}
	public String getServiceCode()
	{
		return serviceCode;
	}
	public void setCardNo(String cardNo)
	{
		this.cardNo = cardNo;
	}
	public void setExpiryDate(Date expiryDate)
	{
		this.expiryDate = expiryDate;
	}
	public void setServiceCode(String serviceCode)
	{
		this.serviceCode = serviceCode;
	}
	

}
