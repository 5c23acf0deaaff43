/*
 * Feeds RalteVioXmlParser.parseAdsData small inline XML ad descriptions and checks the resulting
 * RalteVioData. The cases are a V1 image banner with expand controls, a timeout and a background
 * colour; a V2 HTML resource; a nobanner reply; and a banner without LoadControl, which must fail.
 * The Robolectric runner supplies the Android framework classes on the JVM.
 */
package ru.raltevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

@RunWith(RobolectricTestRunner.class)
public class RalteVioXmlParserTest {

    @Test
    public void readsV1BannerWithControlsAndTimer() throws Exception {
        // The click URL holds a bare '&', which strict XML does not allow, yet the assertion on
        // getClickUrl expects it back unchanged.
        RalteVioData data = RalteVioXmlParser.parseAdsData("<root>"
                + "<AdImageStatic>http://ads.raltevio.ru/b.png</AdImageStatic>"
                + "<AdClickURL>http://ads.raltevio.ru/click?a=1&b=2</AdClickURL>"
                + "<LoadControl>http://ads.raltevio.ru/px/load</LoadControl>"
                + "<ExpandedAdImageStatic>http://ads.raltevio.ru/big.png</ExpandedAdImageStatic>"
                + "<ExpandControl>http://ads.raltevio.ru/px/expand</ExpandControl>"
                + "<TimeOut>10</TimeOut><BackgroundColor>#80112233</BackgroundColor></root>");
        assertEquals(RalteVioData.FormatVersion.V1, data.getFormatVersion());
        assertEquals("http://ads.raltevio.ru/b.png", data.getStaticBannerUrl());
        assertEquals("http://ads.raltevio.ru/click?a=1&b=2", data.getClickUrl());
        assertTrue(data.isExpandable());
        assertTrue(data.hasTimeout());
        // The XML colour #80112233 has alpha 0x80, but the expected value is 0xFF112233, so the
        // alpha comes back fully opaque.
        assertEquals(0xFF112233, data.getBkgColor());
    }

    @Test
    public void readsV2HtmlAndNoBanner() throws Exception {
        RalteVioData html = RalteVioXmlParser.parseAdsData(
                "<root><HTMLResource><![CDATA[<a href=\"http://ads.raltevio.ru/go\">ad</a>]]></HTMLResource></root>");
        assertEquals(RalteVioData.FormatVersion.V2, html.getFormatVersion());
        // The CDATA markup is expected back wrapped in html and body elements.
        assertEquals("<html><body><a href=\"http://ads.raltevio.ru/go\">ad</a></body></html>", html.getHtmlResource());
        assertTrue(RalteVioXmlParser.parseAdsData("<root><nobanner>1</nobanner></root>").isNoBanner());
    }

    @Test
    public void refusesDescriptionWithoutLoadControl() {
        try {
            RalteVioXmlParser.parseAdsData("<root><AdImageStatic>http://ads.raltevio.ru/b.png</AdImageStatic></root>");
            // Reached only if parsing did not throw.
            fail();
        } catch (SAXException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
