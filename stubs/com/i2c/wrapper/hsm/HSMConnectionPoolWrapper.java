package com.i2c.wrapper.hsm;

import com.i2c.hsm.api.HSMResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the HSM client library, which cannot be had here, and for the HSM device behind
 * its pool: it computes with the JDK's DES what the HSM would, with clear keys read by index from
 * hsm-keys.properties on the classpath. CVV/CVC values follow the Visa CVV method and PINs the
 * IBM 3624 offset method.
 */
public class HSMConnectionPoolWrapper
{
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private Properties keys;

	public HSMConnectionPoolWrapper(int hsmId) throws IOException
	{
		if (hsmId <= 0)
		{
			throw new IOException("No HSM with ID " + hsmId);
		}
		keys = new Properties();
		try (InputStream in = HSMConnectionPoolWrapper.class.getResourceAsStream("/hsm-keys.properties"))
		{
			keys.load(in);
		}
	}

	public void close()
	{
		keys = null;
	}

	public HSMResponse generateCVV(int cvk, String card, String expiry, String serviceCode) throws Exception
	{
		return new HSMResponse("00", cvv(key(cvk), card + expiry + serviceCode));
	}

	public HSMResponse generateCVC(int cvk, String card, String expiry, String serviceCode) throws Exception
	{
		return generateCVV(cvk, card, expiry, serviceCode);
	}

	public HSMResponse generateCVV2(int cvk, String card, String expiry, String serviceCode) throws Exception
	{
		return generateCVV(cvk, card, expiry, "000");
	}

	public HSMResponse generateCVC2(int cvk, String card, String expiry, String serviceCode) throws Exception
	{
		return generateCVV2(cvk, card, expiry, serviceCode);
	}

	public HSMResponse verifyCVV(int cvk, String card, String expiry, String serviceCode, String cvv) throws Exception
	{
		return verified(generateCVV(cvk, card, expiry, serviceCode).getResponseData().equals(cvv));
	}

	public HSMResponse verifyCVC(int cvk, String card, String expiry, String serviceCode, String cvc) throws Exception
	{
		return verifyCVV(cvk, card, expiry, serviceCode, cvc);
	}

	public HSMResponse verifyCVV2(int cvk, String card, String expiry, String serviceCode, String cvv2) throws Exception
	{
		return verifyCVV(cvk, card, expiry, "000", cvv2);
	}

	public HSMResponse verifyCVC2(int cvk, String card, String expiry, String serviceCode, String cvc2) throws Exception
	{
		return verifyCVV2(cvk, card, expiry, serviceCode, cvc2);
	}

	/**
	 * The response value is the PIN offset: each digit is the PIN digit less the natural PIN digit,
	 * mod 10.
	 */
	public HSMResponse generatePIN(String card, String pin, int pinLength, int pvk) throws Exception
	{
		String natural = digits(encrypt(key(pvk), card.substring(0, 16)), false);
		StringBuilder offset = new StringBuilder();
		for (int i = 0; i < pinLength; i++)
		{
			offset.append((pin.charAt(i) - natural.charAt(i) + 10) % 10);
		}
		return new HSMResponse("00", offset.toString());
	}

	public HSMResponse verifyPIN(String card, String pin, String offset, int pvk, int pinLength) throws Exception
	{
		return verified(generatePIN(card, pin, pinLength, pvk).getResponseData().equals(offset.substring(0, pinLength)));
	}

	public HSMResponse verifyPIN(String card, String pinBlock, String offset, int pvk, int pinLength, int ppkIndex)
			throws Exception
	{
		return verifyPIN(card, pinFromBlock(key(ppkIndex), card, pinBlock), offset, pvk, pinLength);
	}

	/**
	 * A real HSM holds the IWK under its master key; here it is taken as a clear key.
	 */
	public HSMResponse verifyPIN(String card, String pinBlock, String offset, int pvk, int pinLength, String iwk)
			throws Exception
	{
		return verifyPIN(card, pinFromBlock(HEX.parseHex(iwk), card, pinBlock), offset, pvk, pinLength);
	}

	private static HSMResponse verified(boolean matches)
	{
		return new HSMResponse(matches ? "00" : "01", null);
	}

	private byte[] key(int index) throws IOException
	{
		if (keys == null)
		{
			throw new IOException("HSM connection is closed");
		}
		String key = keys.getProperty(String.valueOf(index));
		if (key == null)
		{
			throw new IOException("No key at index " + index);
		}
		return HEX.parseHex(key.trim());
	}

	/**
	 * Card, expiry and service code padded to 32 digits; DES with the key's left half over the first
	 * 16, XOR the next 16, DESede with the whole key, then the result's digits and letters.
	 */
	private static String cvv(byte[] key, String data) throws Exception
	{
		String padded = (data + "0".repeat(32)).substring(0, 32);
		byte[] block = HEX.parseHex(encrypt(Arrays.copyOf(key, 8), padded.substring(0, 16)));
		byte[] next = HEX.parseHex(padded.substring(16));
		for (int i = 0; i < 8; i++)
		{
			block[i] ^= next[i];
		}
		return digits(encrypt(key, HEX.formatHex(block)), true).substring(0, 3);
	}

	/**
	 * Decimal digits of hex; with lettersLast the letters A-F follow the digits as 0-5, else they
	 * take their place in order.
	 */
	private static String digits(String hex, boolean lettersLast)
	{
		StringBuilder numbers = new StringBuilder();
		StringBuilder letters = new StringBuilder();
		for (char c : hex.toCharArray())
		{
			int value = Character.digit(c, 16);
			(value > 9 && lettersLast ? letters : numbers).append(value % 10);
		}
		return numbers.append(letters).toString();
	}

	/**
	 * An ISO 9564 format-0 block: the clear block XOR "0000" and the 12 card digits before the check
	 * digit gives 0, the PIN length, the PIN and F padding.
	 */
	private static String pinFromBlock(byte[] key, String card, String pinBlock) throws Exception
	{
		byte[] clear = HEX.parseHex(crypt(Cipher.DECRYPT_MODE, key, pinBlock));
		byte[] pan = HEX.parseHex("0000" + card.substring(card.length() - 13, card.length() - 1));
		for (int i = 0; i < 8; i++)
		{
			clear[i] ^= pan[i];
		}
		String field = HEX.formatHex(clear);
		return field.substring(2, 2 + Character.digit(field.charAt(1), 16));
	}

	private static String encrypt(byte[] key, String hexBlock) throws Exception
	{
		return crypt(Cipher.ENCRYPT_MODE, key, hexBlock);
	}

	/**
	 * DESede over one 8-byte block; a single-length key K is used as K K K, a double one as K1 K2 K1.
	 */
	private static String crypt(int mode, byte[] key, String hexBlock) throws Exception
	{
		byte[] tripleKey = new byte[24];
		for (int i = 0; i < 24; i++)
		{
			tripleKey[i] = key[i % 16 % key.length];
		}
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(tripleKey, "DESede"));
		return HEX.formatHex(cipher.doFinal(HEX.parseHex(hexBlock)));
	}
}
