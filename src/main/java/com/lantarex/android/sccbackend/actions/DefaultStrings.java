package com.lantarex.android.sccbackend.actions;

import com.lantarex.android.util.DeviceInfo;

@SuppressWarnings({"CanBeFinal", "SameParameterValue", "unused"})
public enum DefaultStrings {
    KILL_PROCESS_LABEL("Kill Background Process", "Hintergrundprozess beenden"),
    KILL_PROCESS_DESC("Kills a background process on the mobile device",
            "Beendet einen Hintergrundprozess auf dem mobilen Gerät"),
    KILL_PROCESS_CONFIRM("Are you sure you wish to kill this process?",
            "Sind Sie sicher, dass Sie den Prozess beenden wollen?"),

    UNINSTALL_APP_LABEL("Uninstall Application", "Anwendung deinstallieren"),
    UNINSTALL_APP_DESC("Triggers a prompt for the user to uninstall an application on the mobile device",
            "Fordert den Nutzer auf, der Deinstallation einer Anwendung auf dem mobilen Gerät zuzustimmen."),
    UNINSTALL_APP_CONFIRM("Are you sure you wish to prompt the user to uninstall this application?  Please note that not all applications can be uninstalled.",
            "Sind Sie sicher, dass Sie den Nutzer auffordern wollen, der Deinstallation der Anwendung zuzustimmen? Bitte beachten Sie, dass nicht alle Anwendungen deinstalliert werden können."),

    CLEAR_DATA_LABEL("Clear App Data", "Anwendungsdaten löschen"),
    CLEAR_DATA_DESC("Clears the application's data storage and resets it to its original installation state.",
            "Löscht den Datenspeicher der Anwendung und setzt diese auf ihren Originalzustand zurück."),
    CLEAR_DATA_CONFIRM("Are you sure you wish to clear this app's user data?",
            "Sind Sie sicher, dass Sie die Nutzerdaten der Anwendung löschen möchten?");

    public final String englishText;
    public final String germanText;
    DefaultStrings(String englishText, String germanText) {
        this.englishText = englishText;
        this.germanText = germanText;
    }

    // Only the exact locale name "de" gets German. Every other name gets English, including
    // "de-de" and any unrecognised locale. A null locale name makes the string switch throw
    // NullPointerException.
    public String localize() {
        String result;

        switch (DeviceInfo.getLocaleName()) {
            case "en-us":
                result = englishText;
                break;

            case "de":
                result = germanText;
                break;

            default:
                result = englishText;
                break;
        }

        return result;
    }
}
