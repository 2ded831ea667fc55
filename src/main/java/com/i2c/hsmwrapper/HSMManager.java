/*
 * Runs card security operations on an HSM: CVV, CVV2, CVC and CVC2 generation and checks, PIN
 * generation, and PIN or PIN-block verification. Card data, key indexes and PIN offsets come from
 * a JDBC connection. A constructor reads the first active HSM row, opens an
 * HSMConnectionPoolWrapper with its ID and prepares prStmt, the per-card key-index lookup. The
 * card-number variants refresh the shared cardInfo through getCardInfo, take the CVK index from
 * column 2 of prStmt, format the expiry and call the wrapper. Instance state (conn, cardInfo,
 * prStmt and the rs field) is shared across calls, so calls on one instance depend on each other's
 * order.
 */
package com.i2c.hsmwrapper;

import com.i2c.hsm.api.HSMResponse;
import com.i2c.hsmwrapper.util.CommonUtilities;
import com.i2c.wrapper.hsm.HSMConnectionPoolWrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class HSMManager
{
	/**
	 * Set by a constructor and replaced by each varifyPinBlock call. Later card, offset, PVK and
	 * IWK queries use whichever connection was set last, while prStmt stays on the connection it
	 * was prepared on.
	 */
	private Connection conn;
	private HSMConnectionPoolWrapper m_hsmConnectionWrapper;
	private CardInfo cardInfo;
	private String logFilePath;
	private HSMInfo hsmInfo;
	private PreparedStatement offsetPre;
	/**
	 * Selects pvk_hsm_index and cvk_hsm_index for one card number. getKeysInfo, getKeysInfoCVK and
	 * getKeysInfoPVK all rebind and reuse it, so it must be prepared before any of them runs.
	 */
	private PreparedStatement prStmt;
	/**
	 * Below zero, setPin takes the PVK per card from getKeysInfo; otherwise it asks getPvkKeys for
	 * the program-level index. The two-argument constructor sets -1, and the three-argument one
	 * stores getPvkKeys's result.
	 */
	private int pvk;
	/**
	 * Card program ID, bound as a string by getPvkKeys; set only by the three-argument
	 * constructor.
	 */
	private String cardProgram;

	/**
	 * Loaded only by main; until then getValue returns null for every key.
	 */
	private static Properties prop = null;

	StringBuffer query;
	/**
	 * Result set shared by the three key-lookup methods, which assign it, close it and reset it to
	 * null in finally.
	 */
	ResultSet rs = null;
	Statement stmt = null;

	/**
	 * Must set conn first because getHSMInfo queries it, and must look up the HSM before the
	 * wrapper is built from its ID. A non-numeric port_id raises NumberFormatException from
	 * getHSMInfo outside the try, so it escapes unwrapped. Later failures are rethrown with the
	 * message only: IOException as IOException, anything else as plain Exception.
	 */
	public HSMManager(String logPath, Connection conn, String cardProg)
			throws IOException,Exception
	{
		this.conn = conn;
		this.cardProgram = cardProg;

		hsmInfo = getHSMInfo();
		logFilePath = logPath;
		try
		{
			m_hsmConnectionWrapper = new HSMConnectionPoolWrapper(hsmInfo.getHsmID());
			getPrepairedStatement();
			cardInfo = new CardInfo();
			// pvk becomes -1 when card_prog_keys has no row for cardProgram, which sends setPin to
			// the per-card lookup. A NULL index reads as 0 and sends it to getPvkKeys instead.
			pvk = getPvkKeys();
		}
		catch (IOException ex)
		{

			InetAddress inAddress = InetAddress.getLocalHost();
			String hostIp = inAddress.getHostAddress();
			System.out.println("ip is : " + hostIp);
			String mailBody = hostIp;
			mailBody = mailBody + "\n"
					+ "Unable to connect to HSM under the following IP and Port \n\n IP: ";
			mailBody = mailBody + hsmInfo.getHsmIpAddress() + "\n Port: "
					+ hsmInfo.getPortNo() + "\n\n ";
			mailBody = mailBody + ex.getMessage();
			mailBody = mailBody + "\n\n"
					+ "Please check the IP, Port or HSM is runing Properly";
			// Only the message is carried into the new IOException; the cause and its stack trace
			// are not attached.
			throw new IOException(ex.getMessage());

		}
		catch (Exception e)
		{

			throw new Exception(e.getMessage());
		}

	}

	/**
	 * Leaves cardProgram null and pvk at -1, so setPin always resolves the PVK per card. Failures
	 * inside the try, checked or not, become IOException with only the message, while a bad
	 * port_id from getHSMInfo still escapes unwrapped.
	 */
	public HSMManager(String logPath, Connection conn)
			throws IOException
	{
		this.conn = conn;
		this.pvk = -1;

		hsmInfo = getHSMInfo();

		logFilePath = logPath;
		try
		{

			m_hsmConnectionWrapper = new HSMConnectionPoolWrapper(hsmInfo.getHsmID());

			getOffsetPrepairedStatement();
			getPrepairedStatement();
			cardInfo = new CardInfo();

		}
		catch (IOException ex)
		{

			throw new IOException(ex.getMessage());

		}
		catch (Exception ex)
		{

			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Reloads cardInfo but sends the caller's key index, card number, expiry and service code to
	 * the HSM. The expiry goes as year then month (pattern yyMM).
	 */
	public HSMResponse calculateCVC(String cardNo, int cvk, Date expiryDate,
			String serviceCode) throws Exception
	{
		cardInfo = getCardInfo(cardNo);

		HSMResponse response = m_hsmConnectionWrapper.generateCVC(cvk, cardNo,
				CommonUtilities.getCurrentFormatDate("yyMM",
						expiryDate), serviceCode);

		return response;
	}

	/**
	 * Everything sent comes from the database: the stored, trimmed card number, expiry and service
	 * code, plus the CVK index from getKeysInfoCVK. For an unknown card the key lookup finds no
	 * row, leaves the index at -1 and throws IOException.
	 */
	public HSMResponse calculateCVC(String cardNo) throws Exception
	{
		cardInfo = getCardInfo(cardNo);

		HSMResponse response = m_hsmConnectionWrapper.generateCVC(getKeysInfoCVK(
				cardNo), cardInfo.getCardNo(), CommonUtilities.getCurrentFormatDate("yyMM", cardInfo.getExpiryDate()),
				cardInfo.getServiceCode());

		return response;
	}

	public HSMResponse calculateCVC2(String cardNo, int cvk, Date expiryDate)
			throws Exception
	{
		cardInfo = getCardInfo(cardNo);

		// CVC2 uses month then year (MMyy) and a fixed service code of "00" rather than the card's
		// own.
		HSMResponse response = m_hsmConnectionWrapper.generateCVC2(cvk, cardNo,
				CommonUtilities.getCurrentFormatDate("MMyy",
																		 expiryDate), "00");

		return response;
	}

	public HSMResponse calculateCVC2(String cardNo) throws Exception
	{
		cardInfo = getCardInfo(cardNo);

		HSMResponse response = m_hsmConnectionWrapper.generateCVC2(getKeysInfoCVK(
				cardNo), cardInfo.getCardNo(), CommonUtilities.getCurrentFormatDate("MMyy", cardInfo.getExpiryDate()), "00");

		return response;
	}


	public HSMResponse calculateCVV(String cardNo, int cvk, Date expiryDate,
			String serviceCode) throws Exception
	{
		cardInfo = getCardInfo(cardNo);

		HSMResponse response = m_hsmConnectionWrapper.generateCVV(cvk, cardNo, CommonUtilities.getCurrentFormatDate("yyMM", expiryDate), serviceCode);

		return response;
	}

	public HSMResponse calculateCVV(String cardNo) throws Exception
	{
		cardInfo = getCardInfo(cardNo);

		HSMResponse response = m_hsmConnectionWrapper.generateCVV(getKeysInfoCVK(
				cardNo), cardInfo.getCardNo(), CommonUtilities.getCurrentFormatDate("yyMM", cardInfo.getExpiryDate()),
																 cardInfo.getServiceCode());

		return response;
	}

	/**
	 * Unlike the other variants, this takes expiryDate before cvk and never calls getCardInfo, so
	 * cardInfo is left unchanged.
	 */
	public HSMResponse calculateCVV2(String cardNo, Date expiryDate, int cvk)
			throws Exception
	{

		HSMResponse response = m_hsmConnectionWrapper.generateCVV2(cvk, cardNo,
				CommonUtilities.getCurrentFormatDate("MMyy", expiryDate), "00");

		return response;
	}

	public HSMResponse calculateCVV2(String cardNo) throws Exception
	{
		cardInfo = getCardInfo(cardNo);

		HSMResponse response = m_hsmConnectionWrapper.generateCVV2(getKeysInfoCVK(
				cardNo), cardInfo.getCardNo(), CommonUtilities.getCurrentFormatDate("MMyy", cardInfo.getExpiryDate()), "00");

		return response;
	}

	/**
	 * Closes only the HSM wrapper; conn, prStmt and offsetPre are left open.
	 */
	public void closeHSMConnection()
	{
		m_hsmConnectionWrapper.close();
	}

	/**
	 * Overwrites and returns the shared cardInfo. For a blank number or an unknown card, the
	 * values from the previous call are returned, or nulls on the first call. SQL errors are
	 * printed and rethrown.
	 */
	private CardInfo getCardInfo(String cardNo) throws SQLException
	{

		StringBuffer hsmQuery = new StringBuffer();
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try
		{
			if (cardNo != null && cardNo.trim().length() > 0)
			{
				hsmQuery.append("select c.card_no , c.expiry_on, cp.service_code from cards c, card_programs cp where card_no = ? and c.card_prg_id = cp.card_prg_id");
				stmt = conn.prepareStatement(hsmQuery.toString());
				stmt.setString(1, cardNo.trim());
				rs = stmt.executeQuery();
				if (rs.next())
				{
					// The card number is trimmed before storing, so the calculate and verify
					// methods send it without surrounding spaces.
					cardInfo.setCardNo(rs.getString(1).trim());
					cardInfo.setExpiryDate(rs.getDate(2));
					cardInfo.setServiceCode(rs.getString(3));
				}
			}
		}
		catch (SQLException ex)
		{
			System.out.println("Exception in getting HSM info-->" + ex.getMessage());
			throw ex;
		}
		finally
		{
			// For a blank card number, rs and stmt are still null; the resulting
			// NullPointerException is swallowed here. Any close failure is swallowed too, and an
			// exception from rs.close skips stmt.close.
			try
			{
				rs.close();
				stmt.close();
			}
			catch (Exception ex)
			{

			}
		}

		return cardInfo;
	}

	/**
	 * Never returns null. An SQL error is printed and swallowed, and with no active row the caller
	 * gets an HSMInfo with ID 0, port 0 and null strings, which the constructors still pass to the
	 * wrapper.
	 */
	private HSMInfo getHSMInfo()
	{

		StringBuffer hsmQuery = new StringBuffer();
		ResultSet rs = null;
		Statement stmt = null;
		HSMInfo hsmInfo = null;
		try
		{
			hsmQuery.append("select hsm_id, ip_address, hsm_status, hsm_protocol, port_id from hsms where hsm_status = 'A'");
			hsmInfo = new HSMInfo();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(hsmQuery.toString());
			// Only the first row with status 'A' is used; any further active HSMs are ignored.
			if (rs.next())
			{
				hsmInfo.setHsmID(rs.getInt(1));
				hsmInfo.setHsmIpAddress(rs.getString(2));
				hsmInfo.setHsmStatus(rs.getString(3));
				hsmInfo.setHsmProtocol(rs.getString(4));
				// port_id is read as text, so " 1500 " becomes 1500. A null or blank value keeps
				// port 0, and a non-numeric one throws NumberFormatException, which the
				// SQLException catch does not handle.
				if (rs.getString(5) != null && rs.getString(5).trim().length() > 0)
				{
					hsmInfo.setPortNo(Integer.parseInt(rs.getString(5).trim()));
				}
			}
		}
		catch (SQLException ex)
		{
			System.out.println("Exception in getting HSM info-->" + ex.getMessage());
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
				rs = null;
				stmt = null;
			}
			catch (Exception ex)
			{

			}
		}

		return hsmInfo;
	}

	/**
	 * Reads pvk_hsm_index (column 1). With several rows the last one wins, and zero, negative,
	 * no row or an SQL error throws IOException. A blank cardNo returns -1 without throwing.
	 */
	private int getKeysInfo(Connection conn, String cardNo) throws IOException
	{
		int keyIndex = -1;
		
		try
		{
			if (cardNo != null && cardNo.trim().length() > 0)
			{
				// Runs on prStmt, which stays on the connection it was prepared on even after
				// varifyPinBlock swaps conn. If prStmt was never prepared, this throws
				// NullPointerException, which the SQLException catch does not turn into
				// IOException.
				prStmt.setString(1, cardNo);
				rs = prStmt.executeQuery();
				while (rs.next())
				{
					keyIndex = rs.getInt(1);
				}
				if (keyIndex == -1 || keyIndex <= 0)
				{
					// Thrown inside the try but not caught there, so the caller gets this
					// IOException itself after finally closes rs.
					throw new IOException("Key Index is Null");
				}
			}
		}
		catch (SQLException ex)
		{
			System.out.println("Exception in getting HSM info-->" + ex.getMessage());
			throw new IOException(ex.getMessage(), ex);
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				rs = null;
			}
			catch (Exception ex)
			{

			}
		}

		return keyIndex;
	}

	/**
	 * Same lookup as getKeysInfo but reads cvk_hsm_index: a row of (pvk 3, cvk 7) gives 7. A cvk
	 * of 0 or NULL, which getInt reads as 0, throws IOException, and a blank cardNo returns -1
	 * without querying.
	 */
	private int getKeysInfoCVK(String cardNo) throws IOException
	{
		int keyIndex = -1;
		
		try
		{	
			if (cardNo != null && cardNo.trim().length() > 0)
			{
				prStmt.setString(1, cardNo);
				rs = prStmt.executeQuery();
				while (rs.next())
				{
					// second column is cvk_hsm_index
					keyIndex = rs.getInt(2);
				}
				if (keyIndex == -1 || keyIndex <= 0)
				{
					throw new IOException("Key Index is Null");
				}
			}
		}
		catch (SQLException ex)
		{
			System.out.println("Exception in getting HSM info-->" + ex.getMessage());
			throw new IOException(ex.getMessage(), ex);

		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				rs = null;
			}
			catch (Exception ex)
			{

			}
		}

		return keyIndex;
	}

	/**
	 * Reads pvk_hsm_index with no range check: zero or NULL comes back as 0, and no row or a blank
	 * number as -1. An SQL error is printed and yields the value read so far, which is -1 if none
	 * was read.
	 */
	private int getKeysInfoPVK(String cardNo)
	{
		int keyIndex = -1;
		

		try
		{
			if (cardNo != null && cardNo.trim().length() > 0)
			{

				prStmt.setString(1, cardNo);
				rs = prStmt.executeQuery();
				while (rs.next())
				{

					keyIndex = rs.getInt(1);

				}
			}
		}

		catch (SQLException ex)
		{
			System.out.println("Exception in getting HSM info-->" + ex.getMessage());
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				rs = null;
			}
			catch (Exception ex)
			{

			}
		}

		return keyIndex;
	}

	/**
	 * A card with no row or an offset under 4 non-blank characters fails, and every failure is
	 * rethrown as the same generic message. The value is returned untrimmed.
	 */
	private String getOffset(String card) throws Exception
	{
		String query = "select pin_offset from cards where card_no=?";
		try (PreparedStatement stmt = conn.prepareStatement(query))
		{
			stmt.setString(1, card);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next())
			{
				throw new Exception("Card not found");
			}

			if (rs.getString(1) == null || rs.getString(1).trim().length() < 4)
			{
				throw new Exception("PIN offset is is not valid");
			}
			else
			{
				return rs.getString(1);
			}
		}
		catch (Exception ex)
		{
			throw new Exception("Error in getting the PIN offset");
		}
	}

	/**
	 * Any preparation error is swallowed, leaving offsetPre null.
	 */
	private void getOffsetPrepairedStatement()
	{

		try
		{
			offsetPre = conn.prepareStatement("select pin_offset from cards where card_no = ?)");

		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Opens its own statement on the current conn and reads only the first row. Unlike getKeysInfo
	 * it accepts zero: a NULL pvk_hsm_index reads as 0 and is returned. Only exactly -1 or a
	 * missing row throws "Key index is null", and every error is rethrown with its message only.
	 */
	public int getPVK(String cardNo) throws Exception
	{
		String query = "select pvk_hsm_index, cvk_hsm_index from card_prog_keys where card_prg_id = (select card_prg_id from cards where card_no = ?)";
		try (PreparedStatement stmt = conn.prepareStatement(query))
		{
			stmt.setString(1, cardNo);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
			{
				if (rs.getInt(1) != -1)
				{
					return rs.getInt(1);
				}
				else
				{
					throw new Exception("Key index is null");
				}
			}
			else
			{
				throw new Exception("Key index is null");
			}
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Any error is swallowed and prStmt keeps its earlier value, null on a fresh instance; the key
	 * lookups then fail with NullPointerException.
	 */
	private void getPrepairedStatement()
	{

		try
		{
			prStmt = conn.prepareStatement("select pvk_hsm_index, cvk_hsm_index from card_prog_keys where card_prg_id = (select card_prg_id from cards where card_no = ?)");

		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * cardProgram is bound as a string. An SQL error is thrown; any other failure, including no
	 * row, is printed and -1 is returned.
	 */
	private int getPvkKeys() throws Exception
	{
		String query = "select pvk_hsm_index from card_prog_keys where card_prg_id = ?";
		int pvk = -1;
		try (PreparedStatement stmt = conn.prepareStatement(query))
		{
			stmt.setString(1, cardProgram);
			ResultSet rst = stmt.executeQuery();
			if (!rst.next())
			{
				throw new Exception("pvk index not found");
			}
			// A NULL column reads as 0, so pvk is then 0 and setPin takes the getPvkKeys branch.
			pvk = rst.getInt(1);
		}
		catch (SQLException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return pvk;
	}

	/**
	 * Reads i_zpk from the first iso_switches row. No row, a null value or fewer than 16 non-blank
	 * characters all end in "IWK is not valid". Any error is rethrown with its message only; on
	 * success the trimmed key is returned.
	 */
	private String getStoredIWK() throws Exception
	{
		String iwk = "";
		try
		{
			String iwkQuery = "select i_zpk from iso_switches";
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(iwkQuery);
			if (rs.next())
			{
				iwk = rs.getString(1);
			}
			if (iwk == null || iwk.trim().length() < 16)
			{
				throw new Exception("IWK is not valid");
			}
		}
		catch (Exception ex)
		{
			throw new Exception(ex.getMessage());
		}
		return iwk.trim();
	}

	/**
	 * Returns the trimmed property, or null when main has not loaded prop or the key is absent.
	 */
	public static String getValue(String keyName)
	{
		if (prop != null && prop.getProperty(keyName) != null)
		{
			return prop.getProperty(keyName).trim();
		}
		return null;
	}

	/**
	 * Loads the settings file named by the first argument into prop, opens a JDBC connection from
	 * them only to build a manager with it, and closes the connection in finally.
	 */
	public static void main(String[] args)
	{
		Connection testcon = null;
		String connection = null;
		String userName = null;
		String password = null;
		try
		{
			prop = new Properties();
			try (FileInputStream settings = new FileInputStream(args[0]))
			{
				prop.load(settings);
			}
			connection = getValue("connection");
			userName = getValue("userName");
			password = getValue("password");
			Class.forName("com.informix.jdbc.IfxDriver");
			testcon = DriverManager.getConnection(connection, userName, password);
			// The two-argument constructor runs the HSM lookup, wrapper setup and statement
			// preparation; the instance itself is discarded.
			new HSMManager("c:\\mcp\\", testcon);
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (testcon != null)
				{
					testcon.close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Any exception is printed and then rethrown unchanged.
	 */
	public HSMResponse setPin(String cardNo, String pin, int pinLength) throws
			Exception
	{
		HSMResponse response = null;

		try
		{

			// Per-card index when pvk is below zero: built with the two-argument constructor, a
			// card whose pvk_hsm_index is 5 makes generatePIN receive 5. Otherwise getPvkKeys is
			// queried afresh on each call rather than reading the cached field.
			if (pvk < 0)
			{
				response = m_hsmConnectionWrapper.generatePIN(cardNo, pin, pinLength, getKeysInfo(conn, cardNo));
			}
			else
			{
				response = m_hsmConnectionWrapper.generatePIN(cardNo, pin, pinLength, getPvkKeys());
			}
			return response;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Takes the PVK index from getKeysInfo, so a zero or missing index throws IOException, while a
	 * blank cardNo passes -1 to verifyPIN.
	 */
	public HSMResponse validatePin(String cardNo, String pin, int pinLength,
			String offset, int checkLength) throws Exception
	{
		HSMResponse response = m_hsmConnectionWrapper.verifyPIN(cardNo, pin, offset,
				getKeysInfo(conn, cardNo), pinLength);

		return response;
	}

	public HSMResponse varifyPinBlock(String cardNo, String pinBlock,
			int pinLength, Connection con) throws Exception
	{
		// Delegates with ppkIndex 1.
		return varifyPinBlock(cardNo, pinBlock, pinLength, 1, con);
	}

	/**
	 * Replaces this.conn with con for this and every later call. The trimmed card number and PIN
	 * block must each be exactly 16 characters and pinLength exactly 4, checked in that order, so
	 * the first failing check names the error. A null cardNo or pinBlock throws
	 * NullPointerException when its check is reached. The offset comes from getOffset and the key
	 * from getPVK, not getKeysInfo, and any failure there is rethrown with its message only.
	 */
	public HSMResponse varifyPinBlock(String cardNo, String pinBlock,
			int pinLength, int ppkIndex, Connection con) throws Exception
	{

		this.conn = con;

		HSMResponse response = null;

		if (cardNo.trim().length() != 16)
		{
			throw new Exception("Card Length is not valid");
		}
		else if (pinBlock.trim().length() != 16)
		{
			throw new Exception("PINBlock length is not valid");
		}
		else if (pinLength != 4)
		{
			throw new Exception("PIN length is not valid");
		}

		else
		{
			try
			{
				// getOffset runs before getPVK, so a card without a valid offset fails before the
				// key lookup.
				String offset = getOffset(cardNo.trim());

				response = m_hsmConnectionWrapper.verifyPIN(cardNo.trim(), pinBlock.trim(), offset.trim(),
															getPVK(cardNo.trim()), pinLength, ppkIndex);
			}
			catch (Exception e)
			{
				throw new Exception(e.getMessage());
			}

			return response;
		}

	}

	/**
	 * Same checks and lookups as the ppkIndex overload, plus the IWK: its trimmed length must be
	 * 16 or 32, so 24 characters is rejected. The trimmed key is passed in place of a PPK index.
	 */
	public HSMResponse varifyPinBlock(String cardNo, String pinBlock,
			int pinLength, String iwk, Connection con) throws Exception
	{
		this.conn = con;

		HSMResponse response = null;

		if (cardNo.trim().length() != 16)
		{
			throw new Exception("Card Length is not valid");
		}
		else if (pinBlock.trim().length() != 16)
		{
			throw new Exception("PINBlock length is not valid");
		}
		else if (pinLength != 4)
		{
			throw new Exception("PIN length is not valid");
		}
		else if ((iwk.trim().length() != 16) && (iwk.trim().length() != 32))
		{
			throw new Exception("IWK length is not valid (16 or 32)");
		}
		else
		{
			try
			{
				String offset = getOffset(cardNo.trim());

				response = m_hsmConnectionWrapper.verifyPIN(cardNo.trim(), pinBlock.trim(), offset.trim(),
															getPVK(cardNo.trim()), pinLength, iwk.trim());
			}
			catch (Exception e)
			{
				throw new Exception(e.getMessage());
			}

			return response;
		}

	}

	/**
	 * verifyCVC and verifyCVV format the expiry yyMM, as calculateCVC and calculateCVV do, and the
	 * CVV2/CVC2 ones MMyy, for example "0327". All pass the stored service code and the stored card
	 * number.
	 */
	public HSMResponse verifyCVC(String cardNo, String CVV) throws Exception
	{
		cardInfo = getCardInfo(cardNo);

		HSMResponse response = m_hsmConnectionWrapper.verifyCVC(getKeysInfoCVK(cardNo), cardInfo.getCardNo(), CommonUtilities.getCurrentFormatDate("yyMM", cardInfo.getExpiryDate()), cardInfo.getServiceCode(), CVV);

		return response;
	}

	public HSMResponse verifyCVC2(String cardNo, String CVV) throws Exception
	{
		cardInfo = getCardInfo(cardNo);

		// Unlike calculateCVC2, which sends "00", this passes the card's stored service code.
		HSMResponse response = m_hsmConnectionWrapper.verifyCVC2(getKeysInfoCVK(cardNo), cardInfo.getCardNo(), CommonUtilities.getCurrentFormatDate("MMyy", cardInfo.getExpiryDate()), cardInfo.getServiceCode(), CVV);

		return response;
	}

	public HSMResponse verifyCVV(String cardNo, String CVV) throws Exception
	{
		cardInfo = getCardInfo(cardNo);

		HSMResponse response = m_hsmConnectionWrapper.verifyCVV(getKeysInfoCVK(cardNo), cardInfo.getCardNo(), CommonUtilities.getCurrentFormatDate("yyMM", cardInfo.getExpiryDate()), cardInfo.getServiceCode(), CVV);

		return response;
	}

	public HSMResponse verifyCVV2(String cardNo, String CVV) throws Exception
	{
		cardInfo = getCardInfo(cardNo);

		HSMResponse response = m_hsmConnectionWrapper.verifyCVV2(getKeysInfoCVK(cardNo), cardInfo.getCardNo(), CommonUtilities.getCurrentFormatDate("MMyy", cardInfo.getExpiryDate()), cardInfo.getServiceCode(), CVV);

		return response;
	}

}
