package unnamed;

import java.util.HashMap;

/**
 * Status data in four named groups (status, setting, sensor, info), each given as a name plus a
 * map of string values.
 */
public interface BeaconStatusSource {

    String getStatusName();

    HashMap<String, String> getStatusValues();


    String getSettingName();

    HashMap<String, String> getSettingValues();

    String getSensorName();

    HashMap<String, String> getSensorValues();

    String getInfoName();

    HashMap<String, String> getInfoValues();


    String getSummary();

    void refresh();
}
