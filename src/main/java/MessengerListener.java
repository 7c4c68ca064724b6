/**
 * Callbacks through which screens and the messaging client report to the host application:
 * connection changes, incoming, updated and removed messages, contacts, profile and password
 * events, attachments, errors, traces, alerts and dialog results. Among the shown code,
 * AttachFileForm calls ShowAlert and ChangePasswordForm calls Trace, OnError and OnCloseDialog,
 * which take a result code and an object from the closing dialog. Other members open addresses or
 * numbers, such as GoToUrl and Call, expose the receiver objects, and record the current screen
 * through setCurrentScreen, which takes a short like the ProtocolConstants screen codes.
 */
public abstract interface MessengerListener extends WextListener
{
  public abstract void OnConnect(boolean connected);

  public abstract void OnStartConnect();

  public abstract void OnDisconnect();

  public abstract void OnMessage(String id, WextMessage packet, Object data);

  public abstract void OnRecieveWexterContacts(WextMessage packet);

  public abstract void OnNewContactAdded(String id, ContactInfo contact);

  public abstract void OnUpdateMessage(String id, WextMessage packet, Object data, Object extra);

  public abstract void OnRemoveMessage(String id, Object data);

  public abstract void OnRegistered();

  public abstract void OnClearStore(String name, TaggedList store);

  public abstract void OnProfileUpdated();

  public abstract void onViewFullWexterPicture(WextMessage packet);

  public abstract void OnPasswordChanged();

  public abstract void OnGetAttachment(byte[] data, WextMessage packet);

  public abstract void OnWextError(String code, String message, WextMessage packet);

  public abstract void destroyApp(boolean unconditional);

  public abstract void OnError(String message);

  public abstract void Trace(String message);

  public abstract void ShowAlert(String message);

  public abstract void OnCloseDialog(int result, Object data);

  public abstract boolean PlatformInvoke(String url);

  public abstract SmsReceiver getSMSReceiver();

  public abstract Thread getThrReceiver();

  public abstract void View_Profile(String id);

  public abstract void OnLoadingGetAttachment(int progress, String text);

  public abstract void onGetPoint();

  public abstract void GoToUrl(String url);

  public abstract void Call(String number);

  public abstract void onAddWexterByPin(WextMessage packet);

  public abstract String getIPCountry();

  public abstract void onPinAVResponse(WextMessage packet);

  public abstract void setCurrentScreen(short screen);

  public abstract void OnGetProfile(String firstName, String lastName, String email, String receiveEmails);

  public abstract void onLiveWext(WextMessage packet);

  public abstract void deleteLiveWext(WextMessage packet);

  public abstract void onStatusUpdated(WextMessage packet);
}
