/*
 * Unit checks of the domain rules the screens rely on. They cover Spanish day and month names,
 * calendar-day comparison, which fields have options, how a SearchCondition accepts a point, and
 * email validation. Robolectric's runner supplies Android classes such as Patterns.
 */
package com.brivovio.dalevida.domain;

import com.brivovio.dalevida.util.DateUtils;
import com.brivovio.dalevida.util.EmailUtils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DomainRulesTest {

    @Test
    public void eventsAndHeadersReadSpanishDayAndMonthNames() {
        Event event = new Event(1, "Colecta", "Donación", new GregorianCalendar(2026, Calendar.DECEMBER, 15, 18, 0).getTime(), null);
        assertEquals("Martes", event.getStartDayString());
        assertEquals("Diciembre de 2026", event.getStartFormatted());
        // getStart packs the year times 100 plus the month counted from 1, as 202612 shows, and
        // HeaderListItem reads the same number back.
        assertEquals(Integer.valueOf(202612), event.getStart());
        assertEquals("Diciembre de 2026", new HeaderListItem(event.getStart()).getFormattedMonth());
        // Month 01 maps to Enero, so the month is counted from 1, unlike Calendar.MONTH.
        assertEquals("Enero de 2027", new HeaderListItem(202701).getFormattedMonth());
        assertEquals("Domingo", DateUtils.getDayName(0));
        assertEquals("Sábado", DateUtils.getDayName(6));
        assertEquals("Martes 15 de Diciembre de 2026", DateUtils.formatDate(new GregorianCalendar(2026, Calendar.DECEMBER, 15)));
    }

    @Test
    public void sameDayComparesTheCalendarDayOnly() {
        // Different times on one calendar day count as the same day; crossing midnight, or
        // changing only the year, does not.
        assertTrue(DateUtils.sameDay(new GregorianCalendar(2026, 11, 15, 0, 1), new GregorianCalendar(2026, 11, 15, 23, 59)));
        assertFalse(DateUtils.sameDay(new GregorianCalendar(2026, 11, 15, 23, 59), new GregorianCalendar(2026, 11, 16, 0, 1)));
        assertFalse(DateUtils.sameDay(new GregorianCalendar(2025, 11, 15), new GregorianCalendar(2026, 11, 15)));
    }

    @Test
    public void onlyFieldsWithValuesHaveOptions() {
        assertTrue(new Field("barrio", Arrays.asList("Palermo", "Recoleta")).hasOptions());
        // An empty list and a null list both mean no options.
        assertFalse(new Field("telefono", Collections.<String>emptyList()).hasOptions());
        assertFalse(new Field("telefono", null).hasOptions());
    }

    @Test
    public void searchConditionKeepsPointsInsideTheRadiusWithAMatchingField() {
        Field barrio = new Field("barrio", Arrays.asList("Palermo", "Recoleta"));
        PointType type = new PointType(1, "Hospital", "http://localhost:1/none", Collections.singletonList(barrio));
        Map<String, String> fields = new HashMap<>();
        fields.put("barrio", "Palermo");
        // 0.01 degrees of latitude north of here: about 1.1 km
        Point point = new Point(1, "Hospital Fernández", type, -34.5937, -58.3816, "Cerviño 3356", fields);
        LatLng here = new LatLng(-34.6037, -58.3816);
        SearchCondition condition = new SearchCondition(type);

        // A new condition with no range and no fields accepts the point.
        assertTrue(condition.evaluate(point, here));
        // A range of 1000 excludes the point about 1.1 km away and 1200 includes it, so the range
        // is in metres.
        condition.setDistanceRange(1000);
        assertFalse(condition.evaluate(point, here));
        condition.setDistanceRange(1200);
        assertTrue(condition.evaluate(point, here));
        // A value other than the point's barrio rejects the point.
        condition.addField("barrio", "Recoleta");
        assertFalse(condition.evaluate(point, here));
        condition.addField("guardia", "24 horas");
        assertFalse(condition.evaluate(point, here));
        // This value differs from the point's only in case and a trailing space, and the point is
        // accepted again.
        condition.addField("barrio", "palermo ");
        assertTrue(condition.evaluate(point, here));
        // A switched-off condition accepts no point, which is how FilterTest's first type
        // disappears.
        condition.setFilterStatus(false);
        assertFalse(condition.evaluate(point, here));
    }

    @Test
    public void emailsAreChecked() {
        assertTrue(EmailUtils.isEmailValid("ana@ejemplo.com.ar"));
        // A missing domain and an empty string both fail.
        assertFalse(EmailUtils.isEmailValid("ana@"));
        assertFalse(EmailUtils.isEmailValid(""));
    }
}
