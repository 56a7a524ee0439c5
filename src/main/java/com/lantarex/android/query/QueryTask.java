/*
 * Runs one appliance query on the AsyncTask background thread after an optional delay, keeping any
 * ApplianceException for the subclass to read through getError instead of throwing it.
 */
package com.lantarex.android.query;

import android.content.Context;
import android.os.AsyncTask;

import com.lantarex.android.appliance.connect.ApplianceException;

public abstract class QueryTask<QueryResponse> extends AsyncTask<Void, Void, QueryResponse>
{
  private Context context;
  private String query;
  private ApplianceException queryError;
  private int delayMillis;
  
  public QueryTask(Context context, String query, int delayMillis)
  {
    this.context = context;
    this.query = query;
    this.delayMillis = delayMillis;
  }

  protected ApplianceException getError()
  {
    return queryError;
  }
  
  @Override
  protected QueryResponse doInBackground(Void... params)
  {
    return runQuery(params);
  }


  protected QueryResponse runQuery(Void... params)
  {
    QueryResponse queryResponse = null;

    // Zero or negative delays skip the sleep; an interrupt ends the sleep early and execution
    // moves on to the cancellation check.
    if (delayMillis > 0)
    {
      try
      {
        Thread.sleep(delayMillis);
      }
      catch (InterruptedException e)
      {
        // ignore, proceed immediately
      }
    }
    
    // A task cancelled during the delay never queries and returns null.
    if (!isCancelled())
    {
      try
      {
        queryResponse = queryAppliance(context, query);
      }
      catch (ApplianceException e)
      {
        // On failure the result stays null and queryError holds the cause; exceptions of other
        // types are not caught here.
        queryError = e;
      }
    }
    
    return queryResponse;
  }


  protected abstract QueryResponse queryAppliance(Context context, String query) throws ApplianceException;
}
