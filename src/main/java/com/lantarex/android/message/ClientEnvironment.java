package com.lantarex.android.message;

import com.lantarex.android.message.FileProtocol.EnvVariable;
import com.lantarex.android.util.ArrayUtils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Thin client that fills in the client version and time related environment variables.
 */
public class ClientEnvironment extends ThinClient
{

  public void populateEnvironment(EnvironmentStore environmentStore)
  {
    // set the client version
    String clientVersion = "2.2";
    environmentStore.setVariable(EnvVariable.ENV_CLIENT_VERSION, clientVersion, ArrayUtils.EMPTY_BYTE_ARRAY, false);
    // set the offset from GMT in seconds
    TimeZone localeTimeZone = TimeZone.getDefault();
    // getOffset for the current instant includes daylight saving time when it is in effect.
    int timezoneOffset = localeTimeZone.getOffset(System.currentTimeMillis());
    // Milliseconds to seconds, for example 3,600,000 becomes 3600.
    timezoneOffset /= 1000;
    environmentStore.setVariable(EnvVariable.ENV_TIME_OFFSET, Integer.toString(timezoneOffset), ArrayUtils.EMPTY_BYTE_ARRAY, false);
    // set the starting session time
    String clientStartTime = String.valueOf(System.currentTimeMillis()/1000L);
    environmentStore.setVariable(EnvVariable.ENV_CLIENT_TIMESTART, clientStartTime, ArrayUtils.EMPTY_BYTE_ARRAY, false);
    // set the time zone
    environmentStore.setVariable(EnvVariable.ENV_TIME_TZNAME, localeTimeZone.getDisplayName(localeTimeZone.inDaylightTime(new Date()), TimeZone.SHORT), ArrayUtils.EMPTY_BYTE_ARRAY, true);
  }

}
