/*
 * Turns a JSONObject into ContentValues for a database row. Optional setters, chained before
 * toContentValues, rename keys to columns and whitelist or blacklist keys. A null setting means no
 * renaming or filtering.
 */
package app.database;

import android.content.ContentValues;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonValuesBuilder
{
    private final JSONObject json;
    private Map<String, String> columnMap;
    private List<String> includedColumns;
    private List<String> excludedColumns;

    public JsonValuesBuilder(JSONObject json)
    {
        this.json = json;
    }

    /**
     * Only the exact strings "true" and "false" become "1" and "0"; anything else passes through
     * unchanged.
     */
    private static String toSqlBoolean(String string)
    {
        if (string.equals("true"))
            return "1";
        else if ("false".equals(string))
            return "0";
        else
            return string;
    }

    public ContentValues toContentValues() throws JSONException
    {
        ContentValues values = new ContentValues();

        for (Iterator it = json.keys(); it.hasNext();)
        {
            String key = (String) it.next();

            boolean notIncluded = includedColumns != null && !includedColumns.contains(key);
            boolean excluded = excludedColumns != null && excludedColumns.contains(key);

            // JSON nulls are left out entirely, so no NULL is put for them.
            if (json.isNull(key) || notIncluded || excluded)
                continue;

            String column;
            String value;

            // A columnMap entry takes precedence over the default naming, even for "id".
            if (columnMap != null && columnMap.containsKey(key))
            {
                column = columnMap.get(key);
                value = toSqlBoolean(json.getString(key));
            }
            else if (!key.equals("id"))
            {
                column = key;
                value = toSqlBoolean(json.optString(key));
            }
            else
            {
                // An unmapped "id" becomes the _id column and skips boolean conversion.
                column = "_id";
                value = json.getString(key);
            }

            // Values are stored as strings. For example, {"id":5,"active":true,"note":null} gives
            // _id="5" and active="1".
            values.put(column, value);
        }

        return values;
    }

    public JsonValuesBuilder setColumnMap(Map<String, String> columnMap)
    {
        this.columnMap = columnMap;
        return this;
    }

    public JsonValuesBuilder setIncludedColumns(List<String> includedColumns)
    {
        this.includedColumns = includedColumns;
        return this;
    }

    public JsonValuesBuilder setExcludedColumns(List<String> excludedColumns)
    {
        this.excludedColumns = excludedColumns;
        return this;
    }
}
