/*
 * Builds ITUPrefix tables from hand-made countries by calling the private buildList through
 * reflection. It then checks callsign lookups where two prefix ranges overlap, with Alaska's KL0
 * to KLZ lying inside the United States' range.
 */
package org.quavono.web;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Feeds countries, sorted by name as fetchCountriesList does, to the private buildList. */
public class ITUPrefixTest {
    private static ITUPrefix build(String... nameAndPrefixes) throws Exception {
        List<ITUPrefix.RawCountry> list = new ArrayList<>();
        // Arguments come as name and prefix pairs; an odd count throws
        // ArrayIndexOutOfBoundsException. Continent and code are fixed, as the tests only look up
        // names.
        for (int i = 0; i < nameAndPrefixes.length; i += 2) {
            ITUPrefix.RawCountry c = new ITUPrefix.RawCountry();
            c.sName = nameAndPrefixes[i];
            c.sPrefixes = nameAndPrefixes[i + 1];
            c.sContinent = "N";
            c.sCode = "XX";
            list.add(c);
        }
        ITUPrefix prefix = new ITUPrefix();
        Method buildList = ITUPrefix.class.getDeclaredMethod("buildList", List.class);
        buildList.setAccessible(true);
        buildList.invoke(prefix, list);
        return prefix;
    }

    @Test
    public void laterRangeStartingAtAnEmptySlotKeepsTheEarlierCountrysSlots() throws Exception {
        // The United States range K00 to KZZ starts at a slot that Alaska did not fill: KL7ABC
        // must stay Alaska while KA1ABC goes to the United States.
        ITUPrefix prefix = build("Alaska", "KL0,KLZ", "United States", "K00,KZZ");
        assertEquals("Alaska", prefix.countryNameFromCallsign("KL7ABC"));
        assertEquals("United States", prefix.countryNameFromCallsign("KA1ABC"));
    }

    @Test
    public void laterRangeStartingAtAFilledSlotFillsItsOtherSlots() throws Exception {
        // Here the United States range starts at KL0, a slot Alaska already holds: KL7ABC must
        // stay Alaska while KM1ABC, past Alaska's range, goes to the United States.
        ITUPrefix prefix = build("Alaska", "KL0,KLZ", "United States", "KL0,KZZ");
        assertEquals("Alaska", prefix.countryNameFromCallsign("KL7ABC"));
        assertEquals("United States", prefix.countryNameFromCallsign("KM1ABC"));
    }
}
