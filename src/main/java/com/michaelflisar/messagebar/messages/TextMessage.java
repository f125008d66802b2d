package com.michaelflisar.messagebar.messages;

public class TextMessage extends BaseMessage {

  public TextMessage(String title) {
    // Only the title, label and action ID vary; the other BaseMessage arguments are fixed here.
    super(title, null, -1, null, -1, 5000, false, null);
  }

  public TextMessage(String title, String label, int actionID) {
    super(title, label, actionID, null, -1, 5000, false, null);
  }
}
