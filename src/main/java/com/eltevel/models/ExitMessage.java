/*
 * Gson fills the fields from the JSON keys named in the annotations; toString renders the name
 * followed by the link in parentheses.
 */
package com.eltevel.models;

import com.google.gson.annotations.SerializedName;

/**
 * One recommended entry of the exit dialog's JSON array.
 */
public class ExitMessage {
    @SerializedName("nazwa") public String name;
    @SerializedName("link") public String link;

    @Override
    public String toString() {
        return name + " (" + link + ")";
    }
}
