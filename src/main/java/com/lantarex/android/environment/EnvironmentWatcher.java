/*
 * Subscribes to an EnvironmentStore's change notifications and turns each batch of changed
 * variables into one callback per variable for subclasses. The listener passed in owns the
 * connection, and the byte array that comes with a notification decides, per variable, whether the
 * plain or the error callback runs.
 */
package com.lantarex.android.environment;

import com.lantarex.android.message.EnvironmentStore;
import com.lantarex.android.message.FileProtocol.EnvVariable;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.PairSignal;
import com.lantarex.android.observer.PairSlot;
import com.lantarex.android.util.ByteArray;
import com.lantarex.android.util.Logger;

import java.util.EnumSet;

/**
 * Base class that reports environment value changes to its subclasses.
 */
public abstract class EnvironmentWatcher
{
  private EnvironmentStore environment;

  public EnvironmentWatcher(EnvironmentStore environment, EnvironmentListener listener)
  {
    this.environment = environment;
    // Delivered on the thread that changed the store, while it still holds the values: a session's
    // end resets the store.
    this.environment.changeNotifier.connectWith(listener, new PairSlot<EnumSet<EnvVariable>, ByteArray>() {
      @Override
      public void handle(EnumSet<EnvVariable> variables, ByteArray bytes)
      {
        for (EnvVariable variable : variables)
        {
          // The empty string is the fallback handed to the store, and the notification's byte
          // array is both passed to getVariable and checked afterwards, so its size after the call
          // picks the callback for this variable.
          String value = EnvironmentWatcher.this.environment.getVariable(variable, "", bytes);
          if (bytes.size() != 0)
          {
            Logger.logDebug(this, "Environment value changed: " + variable.name() + " = " + value + " [" + bytes + "]" );
            onValueChangedWithError(variable, value, bytes);
          }
          else
          {
            Logger.logDebug(this, "Environment value changed: " + variable.name() + " = " + value);
            onValueChanged(variable, value);
          }
        }
      }
    }, PairSignal.getDispatcher());
  }
  
  /**
   * Called for a variable whose change came with an empty byte array.
   */
  protected abstract void onValueChanged(EnvVariable variable, String value);

  /**
   * errorCode is the non-empty byte array that came with the change.
   */
  protected abstract void onValueChangedWithError(EnvVariable variable, String value, ByteArray errorCode);

}
