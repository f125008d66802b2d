package com.michaelflisar.messagebar.messages;

import app.request.ParcelableRequest;

public class TextMessage extends ParcelableRequest {

  public TextMessage(String title) {
    // Only the title, label and action ID vary; the other ParcelableRequest arguments are fixed here.
    super(title, null, -1, null, -1, 5000, false, null);
  }

  public TextMessage(String title, String label, int actionID) {
    super(title, label, actionID, null, -1, 5000, false, null);
  }
}
