/*
 * Maps raw environment strings to typed states through a table that subclasses fill, and reports
 * each accepted change as an (old, new) pair on valueChanges. The constructor installs the default
 * under the empty key before calling registerValues, so subclasses add their own keys on top of
 * it.
 */
package com.lantarex.android.environment;

import com.lantarex.android.observer.PairSignal;
import com.lantarex.android.util.Logger;

import java.util.LinkedHashMap;

// EnvironmentState uses a lookup table to convert between
// environmental values and application state 
public abstract class EnvironmentState<T>
{
  private LinkedHashMap<String,T> values;
  public PairSignal<T,T> valueChanges;
  private T currentValue;

  public EnvironmentState()
  {
    values = new LinkedHashMap<String, T>();
    valueChanges = new PairSignal<T, T>();
    currentValue = createDefault(); // default value
    addValue("", currentValue);

    registerValues();
  }

  protected void addValue(String key, T value)
  {
    values.put(key, value);
  }

  protected abstract void registerValues();
  
  protected abstract T createDefault();

  public T getValue()
  {
    return currentValue;
  }

  public void setEnvironmentValue(String value)
  {
    // The local copy keeps the old value for the emitted pair; a known key emits even when it maps
    // to the value already held, and an unknown key only logs a warning and leaves the state as it
    // was.
    T currentValue = this.currentValue;
    if (values.containsKey(value))
    {
      this.currentValue = values.get(value);
      valueChanges.emitPair(currentValue, this.currentValue);
    }
    else
    {
      Logger.logWarning(this, "Unable to match environmentValue [" + value + "] to a state.");
    }
  }
}
