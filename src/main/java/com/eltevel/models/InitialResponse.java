/*
 * Holds the startup configuration that Gson fills from JSON, with each key mapped to an ad,
 * button, list, exit-dialog or server setting. Gson builds it through the implicit no-argument
 * constructor, so field initializers act as defaults for missing keys.
 */
package com.eltevel.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class InitialResponse {
    @SerializedName("blokuj_i_przekieruj") public String blockAndRedirectPackageName;
    @SerializedName("reklama_full_wiecej") public String fullAdAfterMore;
    @SerializedName("reklama_full_opcja_pokaz") public String fullAdConfiguration;
    @SerializedName("reklama_full_opcja_przerwa_sekund") public long fullAdGlobalLimiterSeconds;
    @SerializedName("reklama_full_set_glowny") public boolean enableFullscreenAdOnSet = false;
    @SerializedName("reklama_full_pobierz") public String fullAdAfterDownload;
    @SerializedName("reklama_full_ustaw") public String fullAdAfterSettingWallpaper;
    @SerializedName("reklama_full_share") public String fullAdAfterShare;
    @SerializedName("reklama_full_ilosc") public int fullAdFrequency;
    @SerializedName("reklama_full_loading_ms") public long fullAdPreLoadTime;
    @SerializedName("reklama_dol") public boolean enableAdsOnBottom = false;
    @SerializedName("reklama_nad_guziki") public boolean enableAdsOnTopOfActions = false;
    @SerializedName("guzik_pobierz") public boolean enableDownloadButton = true;
    @SerializedName("disable_reports") public boolean disableReports;
    /**
     * Starts as an empty list, so a response that omits the key gives an empty list rather than
     * null.
     */
    @SerializedName("serwery") public List<Server> servers = new ArrayList<>();
    @SerializedName("default_server") public Server defaultServer;
    @SerializedName("top") public String listTop;
    @SerializedName("new") public String listNew;
    @SerializedName("pokaz_wyjscie") public boolean showExitDialog;
    @SerializedName("pokaz_wyjscie_glosowanie") public boolean showExitActions;

    /**
     * Builds a response without any JSON: every String field becomes an empty string and
     * defaultServer a fresh Server, so callers get no null there. Numbers stay 0 and booleans keep
     * their initial values.
     */
    public static InitialResponse newTestInstance() {
        InitialResponse response = new InitialResponse();
        response.fullAdAfterSettingWallpaper = "";
        response.fullAdConfiguration = "";
        response.fullAdAfterShare = "";
        response.fullAdAfterMore = "";
        response.fullAdAfterDownload = "";
        response.blockAndRedirectPackageName = "";
        response.defaultServer = new Server();
        response.listNew = "";
        response.listTop = "";
        response.showExitDialog = false;
        return response;
    }
}
