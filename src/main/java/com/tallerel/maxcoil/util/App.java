/*
 * Keeps the app's shared runtime state in one Application object, so every component in the
 * process reads and writes the same connection address, broadcast and feedback flags, view and
 * layout choices, and actuator and installation flags through plain getters and setters. Nothing
 * here persists these values or checks them; they last only as long as the process.
 */
package com.tallerel.maxcoil.util;

import android.app.Application;

public class App extends Application {

    /**
     * Until a setter runs, the String fields hold null and the boolean fields hold false, because
     * onCreate assigns nothing.
     */
    private String connectedAddress;
    private boolean isBroadcast;
    private String viewSelection;
    private boolean isActuator1On;
    private boolean isActuator2On;
    private boolean isInstallationOn;
    private String layoutSelection;
    private boolean isFeedBack;

    public boolean isFeedBack() {
        return isFeedBack;
    }

    public void setFeedBack(boolean feedBack) {
        isFeedBack = feedBack;
    }

    public String getLayoutSelection() {
        return layoutSelection;
    }

    public void setLayoutSelection(String layoutSelection) {
        this.layoutSelection = layoutSelection;
    }

    public String getConnectedAddress() {
        return connectedAddress;
    }

    public void setConnectedAddress(String connectedAddress) {
        this.connectedAddress = connectedAddress;
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }

    public void setBroadcast(boolean broadcast) {
        isBroadcast = broadcast;
    }

    public String getViewSelection() {
        return viewSelection;
    }

    public void setViewSelection(String viewSelection) {
        this.viewSelection = viewSelection;
    }

    public boolean isActuator1On() {
        return isActuator1On;
    }

    public void setActuator1On(boolean actuator1On) {
        isActuator1On = actuator1On;
    }

    public boolean isActuator2On() {
        return isActuator2On;
    }

    public void setActuator2On(boolean actuator2On) {
        isActuator2On = actuator2On;
    }

    public boolean isInstallationOn() {
        return isInstallationOn;
    }

    public void setInstallationOn(boolean installationOn) {
        isInstallationOn = installationOn;
    }

    @Override
    public void onCreate() {
        // The super call is the only startup work, so the defaults above are what any reader sees
        // first.
        super.onCreate();
    }
}
