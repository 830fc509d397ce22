/*
 * Gson model of one server entry. Only address has an initial value, an empty string kept when the
 * key is missing; the other strings stay null and the ints 0.
 */
package com.eltevel.models;

import com.google.gson.annotations.SerializedName;

public class Server {
    @SerializedName("adres") public String address = "";
    @SerializedName("img_share") public String imageShare;
    @SerializedName("images_big") public String imagesBig;
    @SerializedName("images_pobierz") public String imagesDownload;
    @SerializedName("images_set_wallpapers") public String imagesSetWallpaper;
    @SerializedName("ping_add") public int pingBias;
    @SerializedName("server_status") public String serverStatusUrl;
    @SerializedName("if_less_than") public int lessThan;
}
