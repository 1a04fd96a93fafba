package unnamed;

import java.util.HashMap;

/**
 * The selected command and the parameters a configuration write is built from: the general
 * page's values, and maps of the URL, accelerometer, interval and activity settings.
 */
public interface BeaconStatusSource {

    String getCommand();

    HashMap<String, String> getUrlValues();


    String getTxPower();

    HashMap<String, String> getAccelerometerValues();

    String getCalibratedTxPower();

    HashMap<String, String> getIntervalValues();

    String getAdvInterval();

    HashMap<String, String> getActivityValues();


    String getAlias();

    void refresh();
}
