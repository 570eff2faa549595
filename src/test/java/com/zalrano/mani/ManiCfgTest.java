/*
 * Checks that XManiCfg parses a complete ManiConfig document into its sections and writes back the
 * same text, for the reference DOC and for the shipped default asset, and that edits survive a
 * write and a read. It also checks that XManiXml.getPart matches whole element names, that an
 * Alarm with no Status is written as off, and that one broken section falls back to its defaults
 * alone. body() cuts off whatever toXml() writes before the root element, so only the document
 * itself is compared.
 */
package com.zalrano.mani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrano.mani.data.XManiCfg;
import com.zalrano.mani.structs.XManiXml;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 3: XManiCfg reads and writes the whole ManiConfig document. */
public class ManiCfgTest extends JobTestBase {
	/**
	 * Kept as its own constant so the bad-section test can find and replace exactly this fragment
	 * in DOC.
	 */
	private static final String BATTERY = "<Batmonitor><Lowbat>off</Lowbat><Interval>6</Interval></Batmonitor>";

	/** Every section away from its default, as XManiCfg writes it; Flightmode is on with no slices. */
	private static final String DOC = "<ManiConfig><BasicConfig>"
			+ "<Flightmode Status=\"on\"></Flightmode>"
			+ "<Btconfig Status=\"on\"><Visible>off</Visible><Btphone>on</Btphone></Btconfig>"
			+ "<Nodisturb Status=\"on\"><Timeslice><Start>21:00</Start><End>23:00</End></Timeslice>"
			+ "<Contacts>phonebook</Contacts></Nodisturb>"
			+ "<Alarmsetup><Interval>10</Interval><Alertnum>5</Alertnum><Ring>0</Ring><Callvolume>3</Callvolume>"
			+ "<Vibrate>0</Vibrate><Alarm Status=\"on\"><Time>07:30</Time><Repeat>135</Repeat></Alarm></Alarmsetup>"
			+ "<Datetime><Autosyn>off</Autosyn><Zone>-5</Zone></Datetime>"
			+ "<Schoolmode Status=\"off\"><Timeslice><Start>08:00</Start><End>11:30</End><Repeat>12</Repeat></Timeslice>"
			+ "<Communication>redlist</Communication><Alerting>mute</Alerting></Schoolmode>"
			+ "<Language><Lang>English</Lang></Language>"
			+ "<Voicetime><Oclock>on</Oclock><Current>off</Current></Voicetime>" + BATTERY
			+ "<Callsetup><Connectremind>off</Connectremind><Calltts>1</Calltts><Speaker>0</Speaker><Light>1</Light></Callsetup>"
			+ "<Profile><Current>mute</Current></Profile><Poweroffsetup><Status>off</Status></Poweroffsetup>"
			+ "</BasicConfig><ContactsConfig>"
			+ "<Phonebook><Contact Catalogo=\"家人\"><Name>妈妈</Name><Tel>13900000001</Tel><Tel>13900000002</Tel></Contact></Phonebook>"
			+ "<Redlist><Contact><Name>老师</Name><Tel>13900000003</Tel></Contact></Redlist>"
			+ "<Blacklist><Contact><Name>推销</Name><Tel>4000000000</Tel></Contact></Blacklist>"
			+ "<SOSlist Status=\"off\"><Tel>110</Tel></SOSlist>"
			+ "</ContactsConfig><PrivateConfig>"
			+ "<Ringtone><Selection>1</Selection><Tone src=\"mp3\"><Filename>a.mp3</Filename>"
			+ "<Content><![CDATA[QUJD]]></Content></Tone></Ringtone>"
			+ "<Noticetone><Selection>1</Selection><Tone src=\"mid\"><Filename>b.mid</Filename></Tone></Noticetone>"
			+ "<SMStemplet><SMS><Content><![CDATA[放学了 <b>]]></Content></SMS></SMStemplet>"
			+ "</PrivateConfig><LocationConfig>"
			+ "<Trackingconfig Status=\"on\"><Timeslice><Start>07:00</Start><End>08:00</End><Interval>3</Interval>"
			+ "<Repeat>67</Repeat></Timeslice></Trackingconfig>"
			+ "<Realtimelocation><Interval>45</Interval></Realtimelocation>"
			+ "</LocationConfig></ManiConfig>";

	private static String body(String xml) {
		// Keeps everything from the first <ManiConfig>; if that tag were missing, indexOf would
		// give -1 and substring would throw.
		return xml.substring(xml.indexOf("<ManiConfig>"));
	}

	@Test
	public void wholeDocumentReadsBack() throws Exception {
		XManiCfg cfg = new XManiCfg(DOC);
		// Round-trips twice, parsing and then writing, and then parsing the written text again, so
		// neither reading nor writing may drop or reorder anything.
		assertEquals(DOC, body(cfg.toXml()));
		assertEquals(DOC, body(new XManiCfg(cfg.toXml()).toXml()));
		assertTrue(cfg.mBase.flight.bON);

		// The default document, with a mode switched on that has no slices
		String def;
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ManiDefault.xml")) {
			def = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		XManiCfg d = new XManiCfg(def);
		assertFalse(d.mBase.flight.bON);
		// The asset is pretty-printed; removing the whitespace between tags gives the compact form
		// that toXml() writes, so the two can be compared.
		assertEquals(body(def.replaceAll(">\\s+<", "><").trim()), body(d.toXml()));
		// Switching on a mode that has no slices and changing an interval checks that both edits
		// survive a write and a read.
		d.mBase.flight.bON = true;
		d.mPosition.location.interval = 30;
		XManiCfg back = new XManiCfg(d.toXml());
		assertTrue(back.mBase.flight.bON);
		assertEquals(30, back.mPosition.location.interval);
	}

	@Test
	public void partsMatchWholeNames() {
		// getPart must match whole names: Contact must not stop at the Contacts element, and Alarm
		// must not take Alarmsetup, both of which come earlier in DOC.
		assertEquals("<Contact Catalogo=\"家人\"><Name>妈妈</Name><Tel>13900000001</Tel><Tel>13900000002</Tel></Contact>",
				XManiXml.getPart(DOC, "Contact"));
		assertEquals("<Alarm Status=\"on\"><Time>07:30</Time><Repeat>135</Repeat></Alarm>", XManiXml.getPart(DOC, "Alarm"));
	}

	@Test
	public void alarmWithoutStatusIsOff() {
		// The Alarm tag loses its Status attribute, and the written form must say off, with the
		// neighbouring elements unchanged.
		String xml = new XManiCfg(DOC.replace("<Alarm Status=\"on\">", "<Alarm>")).toXml();
		assertTrue(xml, xml.contains("<Callvolume>3</Callvolume><Vibrate>0</Vibrate><Alarm Status=\"off\"><Time>07:30</Time>"));
	}

	@Test
	public void badSectionFallsBackAlone() {
		// The Interval element loses its closing tag, so the Batmonitor section can't be parsed;
		// only that section falls back, to Lowbat on and Interval 0, while every other section of
		// DOC comes back as it was.
		String bad = DOC.replace(BATTERY, "<Batmonitor><Lowbat>off</Lowbat><Interval>6</Batmonitor>");
		assertEquals(DOC.replace(BATTERY, "<Batmonitor><Lowbat>on</Lowbat><Interval>0</Interval></Batmonitor>"),
				body(new XManiCfg(bad).toXml()));
	}
}
