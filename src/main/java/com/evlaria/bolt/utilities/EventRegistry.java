/*
 * Gives each event name its own Observable, created on first registration, so notifyEvent reaches
 * every Observer registered under that name; names with no registrations, and null names, are
 * ignored.
 */
package com.evlaria.bolt.utilities;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public final class EventRegistry {

  private static HashMap<String, Notifier> observables = new HashMap<String, Notifier>();

  public static void addObserver(String eventName, Observer observer) {
    if (eventName == null) {
      return;
    }

    Notifier lnotifier = observables.get(eventName);
    if (lnotifier == null) {
      lnotifier = new Notifier();
      observables.put(eventName, lnotifier);
    }

    lnotifier.addObserver(observer);
  }

  public static void notifyEvent(String eventName, Object arg) {
    if (eventName == null) {
      return;
    }

    Notifier lnotifier = observables.get(eventName);
    if (lnotifier != null) {

      // notifyObservers does nothing unless the changed flag is set, and it clears the flag
      // afterwards.
      lnotifier.setChanged();
      lnotifier.notifyObservers(arg);
    }
  }

  /**
   * Observable.setChanged is protected, so this subclass overrides it to let the enclosing
   * registry call it.
   */
  private final static class Notifier extends Observable {

    @Override
    protected final void setChanged() {
      super.setChanged();
    }
  }
}
