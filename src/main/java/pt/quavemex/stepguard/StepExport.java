/*
 * Writes stored days either as one JSON object, indented two spaces, holding a schema version and
 * a "daily_steps" array, or as CSV with a header row and CRLF line endings. A missing distance or
 * calorie value becomes JSON null in the first format and an empty field in the second.
 */
package pt.quavemex.stepguard;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StepExport {
    static void write(Writer writer, List<StepStore.Day> days, boolean json)
            throws IOException, JSONException {
        if (json) {
            JSONArray rows = new JSONArray();
            for (StepStore.Day day : days)
                rows.put(new JSONObject()
                        .put("date", day.date().toString())
                        .put("step_count", day.steps())
                        .put("goal", day.goal())
                        .put("distance_meters",
                                day.meters() == null ? JSONObject.NULL : day.meters())
                        .put("active_calories_kcal",
                                day.calories() == null ? JSONObject.NULL : day.calories()));
            writer.write(new JSONObject().put("schema_version", 1)
                    .put("daily_steps", rows).toString(2));
            writer.write('\n');
            return;
        }
        writer.write("date,step_count,goal,distance_meters,active_calories_kcal\r\n");
        for (StepStore.Day day : days)
            writer.write(String.format(Locale.ROOT, "%s,%d,%d,%s,%s\r\n", day.date(),
                    day.steps(), day.goal(), decimal(day.meters()), decimal(day.calories())));
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator on every device, so 1234.5 becomes
     * "1234.50" and cannot break the comma-separated columns.
     */
    private static String decimal(Double value) {
        return value == null ? "" : String.format(Locale.ROOT, "%.2f", value);
    }
}
