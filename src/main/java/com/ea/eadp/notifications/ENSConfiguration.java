package com.ea.eadp.notifications;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What tracking needs to reach the ENS server: the URL that tracking events are posted to.
 */
public class ENSConfiguration
{
    private static final String KEY_URL = "url";

    private final String m_url;

    public ENSConfiguration(String url)
    {
        m_url = url;
    }

    /**
     * getString throws when "url" is missing, so a configuration without a URL never loads.
     */
    public static ENSConfiguration deserializeFromJSON(JSONObject json) throws JSONException
    {
        return new ENSConfiguration(json.getString(KEY_URL));
    }

    public String getUrl()
    {
        return m_url;
    }

    /**
     * Writes the one key that deserializeFromJSON reads.
     */
    public JSONObject serializeToJSON() throws JSONException
    {
        return new JSONObject().put(KEY_URL, m_url);
    }
}
