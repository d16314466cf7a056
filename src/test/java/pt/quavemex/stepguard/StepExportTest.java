/*
 * Checks StepExport.write on a StringWriter in both formats with two fixed days: one with a
 * distance and no calories, one with zero steps, no distance and calories. The CSV is compared
 * character for character; the JSON is parsed back with org.json and checked field by field.
 */
package pt.quavemex.stepguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StepExportTest {
    /**
     * The second day covers zero steps, a null distance and a value that needs rounding, 3.14159
     * kcal.
     */
    private final List<StepStore.Day> days = List.of(
            new StepStore.Day(LocalDate.of(2026, 5, 1), 1234, 8000, 1234.5, null),
            new StepStore.Day(LocalDate.of(2026, 5, 2), 0, 9000, null, 3.14159));

    @Test
    public void csvKeepsColumnOrderCrlfRowsAndTwoDecimalsInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Germany writes decimals with a comma, yet the expected 1234.50 and 3.14 keep a dot; the
        // finally restores the default locale for later tests in the same JVM.
        Locale.setDefault(Locale.GERMANY);
        StringWriter out = new StringWriter();
        try {
            StepExport.write(out, days, false);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("date,step_count,goal,distance_meters,active_calories_kcal\r\n"
                + "2026-05-01,1234,8000,1234.50,\r\n"
                + "2026-05-02,0,9000,,3.14\r\n", out.toString());
    }

    @Test
    public void jsonUsesTheSameColumnsAndNullForMissingEstimates() throws Exception {
        StringWriter out = new StringWriter();
        StepExport.write(out, days, true);
        JSONObject document = new JSONObject(out.toString());
        assertEquals(1, document.getInt("schema_version"));
        JSONArray rows = document.getJSONArray("daily_steps");
        JSONObject first = rows.getJSONObject(0);
        assertEquals("2026-05-01", first.getString("date"));
        assertEquals(1234, first.getLong("step_count"));
        assertEquals(8000, first.getInt("goal"));
        assertEquals(1234.5, first.getDouble("distance_meters"), 0);
        assertTrue(first.isNull("active_calories_kcal"));
        assertTrue(rows.getJSONObject(1).isNull("distance_meters"));
    }
}
