/*
 * Exercises HSMManager end to end. One static connection and manager are built once before all
 * tests, closed after them, and serve the value checks. The error and settings tests open their
 * own databases or managers, so they can drop tables or close the HSM link without disturbing the
 * shared ones. Failures are checked by exact message text, or by exception type and cause.
 */
package com.i2c.hsmwrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs HSMManager on an in-memory H2 database loaded from schema.sql and example/cards.sql, and on
 * the HSM stand-in in stubs/.
 */
class HSMManagerTest
{
	private static final String CARD = "4123456789012345";
	private static final String BLOCK = "DDDED427C7FC1DC9";
	/**
	 * %s names the in-memory database, so each name gets its own copy built by the INIT scripts.
	 * The Java "\\;" becomes "\;" in the URL, which lets H2 run both RUNSCRIPT commands within the
	 * one INIT setting instead of ending the setting there.
	 */
	private static final String DATABASE = "jdbc:h2:mem:%s;INIT=RUNSCRIPT FROM 'classpath:schema.sql'\\;RUNSCRIPT FROM 'example/cards.sql'";
	private static Connection conn;
	private static HSMManager manager;

	@BeforeAll
	static void open() throws Exception
	{
		// The name "cards" keeps this database apart from the "broken" and "main" ones that other
		// tests create.
		conn = DriverManager.getConnection(String.format(DATABASE, "cards"), "sa", "");
		manager = new HSMManager("", conn, "1");
	}

	@AfterAll
	static void close() throws Exception
	{
		conn.close();
	}

	@Test
	void calculatesFromGivenValues() throws Exception
	{
		Date january2087 = Date.valueOf("2087-01-31");
		Date march2027 = Date.valueOf("2027-03-31");
		// calculateCVC2 takes the key index before the date, unlike calculateCVV2; each pair must
		// still give the same value.
		assertEquals("561", manager.calculateCVV(CARD, 1, january2087, "101").getResponseData());
		assertEquals("561", manager.calculateCVC(CARD, 1, january2087, "101").getResponseData());
		assertEquals("363", manager.calculateCVV2(CARD, march2027, 1).getResponseData());
		assertEquals("363", manager.calculateCVC2(CARD, 1, march2027).getResponseData());
	}

	@Test
	void calculatesAndVerifiesStoredCard() throws Exception
	{
		// The one-argument forms take their other inputs from the stored card rows, so these
		// expected values hold only for the rows in example/cards.sql.
		assertEquals("486", manager.calculateCVV(CARD).getResponseData());
		assertEquals("486", manager.calculateCVC(CARD).getResponseData());
		assertEquals("363", manager.calculateCVV2(CARD).getResponseData());
		assertEquals("363", manager.calculateCVC2(CARD).getResponseData());
		assertEquals("00", manager.verifyCVV(CARD, "486").getResponseCode());
		assertEquals("00", manager.verifyCVC(CARD, "486").getResponseCode());
		assertEquals("00", manager.verifyCVV2(CARD, "363").getResponseCode());
		assertEquals("00", manager.verifyCVC2(CARD, "363").getResponseCode());
		// A CVV one digit off gives "01", the failed-verification code.
		assertEquals("01", manager.verifyCVV(CARD, "487").getResponseCode());
	}

	@Test
	void setsAndValidatesPin() throws Exception
	{
		assertEquals("9126", manager.setPin(CARD, "1234", 4).getResponseData());
		// A manager built without the program argument must give the same offset for the same card
		// and PIN.
		assertEquals("9126", new HSMManager("", conn).setPin(CARD, "1234", 4).getResponseData());
		// The offset from setPin is fed back, so this checks the set/validate round trip.
		assertEquals("00", manager.validatePin(CARD, "1234", 4, "9126", 4).getResponseCode());
		assertEquals(2, manager.getPVK(CARD));
	}

	@Test
	void verifiesPinBlocks() throws Exception
	{
		// The first form uses the key held for the card; the second passes a 16-hex-digit IWK
		// instead.
		assertEquals("00", manager.varifyPinBlock(CARD, BLOCK, 4, conn).getResponseCode());
		assertEquals("00", manager.varifyPinBlock(CARD, "B70E11ADF1D3B3D9", 4, "0123456789ABCDEF", conn).getResponseCode());
		// The expected "00" means surrounding spaces must not reach the length check or the block
		// decoding.
		assertEquals("00", manager.varifyPinBlock(" " + CARD + " ", BLOCK, 4, conn).getResponseCode());
		assertEquals("00", manager.varifyPinBlock(" " + CARD + " ", "B70E11ADF1D3B3D9", 4, "0123456789ABCDEF", conn).getResponseCode());
	}

	@Test
	void rejectsWhatItCannotServe() throws Exception
	{
		// assertMessage compares the whole message, so rewording any of these messages breaks the
		// test. The inputs below each break one rule: a 15-digit card, a 15-character block, PIN
		// length 6 and a 4-character IWK.
		assertMessage("Key Index is Null", () -> manager.calculateCVV("4000000000000002"));
		assertMessage("Card Length is not valid", () -> manager.varifyPinBlock("412345678901234", BLOCK, 4, conn));
		assertMessage("PINBlock length is not valid", () -> manager.varifyPinBlock(CARD, "DDDED427C7FC1DC", 4, conn));
		assertMessage("PIN length is not valid", () -> manager.varifyPinBlock(CARD, BLOCK, 6, conn));
		assertMessage("IWK length is not valid (16 or 32)", () -> manager.varifyPinBlock(CARD, BLOCK, 4, "0123", conn));
		assertMessage("Error in getting the PIN offset", () -> manager.varifyPinBlock("4000000000000002", BLOCK, 4, conn));
	}

	@Test
	void throwsDatabaseErrors() throws Exception
	{
		// A separate database, so dropping tables leaves the shared "cards" one intact.
		try (Connection broken = DriverManager.getConnection(String.format(DATABASE, "broken"), "sa", ""))
		{
			// Both managers are built before the drops, because construction itself reads the
			// database, as the empty-database case below shows.
			HSMManager perProgram = new HSMManager("", broken, "1");
			HSMManager perCard = new HSMManager("", broken);
			broken.createStatement().execute("drop table card_prog_keys");
			// With card_prog_keys gone, the per-program manager lets SQLException escape, while
			// the per-card one wraps it in IOException.
			assertThrows(SQLException.class, () -> perProgram.setPin(CARD, "1234", 4));
			assertInstanceOf(SQLException.class, assertThrows(IOException.class, () -> perCard.setPin(CARD, "1234", 4)).getCause());
			assertInstanceOf(SQLException.class, assertThrows(IOException.class, () -> perCard.calculateCVV(CARD)).getCause());
			// Once card_programs is also gone, the per-card manager's SQLException comes out
			// unwrapped.
			broken.createStatement().execute("drop table card_programs");
			assertThrows(SQLException.class, () -> perCard.calculateCVV(CARD));
		}
	}

	@Test
	void needsAnOpenHsmConnection() throws Exception
	{
		// Schema only, with no card data, so building a manager fails with IOException.
		try (Connection empty = DriverManager.getConnection("jdbc:h2:mem:empty;INIT=RUNSCRIPT FROM 'classpath:schema.sql'"))
		{
			assertThrows(IOException.class, () -> new HSMManager("", empty));
		}
		// A fresh manager, so closing its HSM link does not affect the shared one.
		HSMManager closed = new HSMManager("", conn, "1");
		closed.closeHSMConnection();
		assertThrows(IOException.class, () -> closed.calculateCVV(CARD));
	}

	@Test
	void mainConnectsWithItsSettings(@TempDir Path dir) throws Exception
	{
		Path settings = dir.resolve("hsm.properties");
		// Backslashes are doubled because Properties.load reads a backslash as an escape. The two
		// spaces after "sa" survive loading, and the getValue check below expects them gone.
		Files.writeString(settings, "connection=" + String.format(DATABASE, "main").replace("\\", "\\\\")
				+ "\nuserName=sa  \npassword=\n");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured and restored in finally, so a failure in main cannot leave later
		// tests printing into the buffer.
		System.setOut(new PrintStream(printed));
		try
		{
			HSMManager.main(new String[] { settings.toString() });
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("", printed.toString());
		assertEquals("sa", HSMManager.getValue("userName"));
		// getValue returns the settings that main loaded into static state; a key absent from the
		// file gives null.
		assertNull(HSMManager.getValue("port"));
	}

	/**
	 * Exception.class matches any subtype, so only the message is compared, not the exception
	 * type.
	 */
	private static void assertMessage(String message, Executable call)
	{
		assertEquals(message, assertThrows(Exception.class, call).getMessage());
	}
}
