/*
 * Runs the appliance version query in the background and rejects any appliance whose reported
 * version is not supported.
 */
package com.lantarex.android.query;

import android.content.Context;

import com.lantarex.android.api.model.response.ApplianceVersion;
import com.lantarex.android.appliance.connect.ApplianceException;
import com.lantarex.android.appliance.connect.ApplianceQuery;
import com.lantarex.android.appliance.connect.ConnectionError;

public class ApplianceVersionTask extends QueryTask<ApplianceVersion>
{
  public ApplianceVersionTask(Context context, String query, int delayMillis)
  {
    super(context, query, delayMillis);
  }

  @Override
  public ApplianceVersion queryAppliance(Context context, String query) throws ApplianceException
  {
    return queryVersion(context, query);
  }

  public ApplianceVersion queryVersion(Context context, String query) throws ApplianceException
  {
    ApplianceVersion applianceVersion      = null;

    applianceVersion  = ApplianceQuery.queryAppliance(context, query);
    // An unsupported version becomes an OLD_APPLIANCE ApplianceException, which QueryTask stores
    // for getError while the task's result stays null.
    if (!applianceVersion.isSupported())
    {
      throw new ApplianceException(ConnectionError.OLD_APPLIANCE);
    }
    return            applianceVersion;
  }
}
