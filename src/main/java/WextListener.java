/**
 * Callbacks for connection events; for received, updated and removed messages and cleared stores;
 * for contacts, profile and password changes; for attachment data and its loading progress; and
 * for Wext errors. The same interface is also used to ask for UI work: alerts, traces, errors,
 * closing dialogs, ending the app, opening URLs and platform invocations. It also exposes the SMS
 * receiver, the receiver thread and the IP country.
 */
public interface WextListener {

	////////////////////////////
	//Communication
    void onGetPoint();	
	void OnConnect(boolean success);
	void OnStartConnect();
	void OnDisconnect();
    void OnMessage(String storeName, WextMessage wm, Object attr);	
    void OnRecieveWexterContacts(WextMessage message);
    void OnNewContactAdded(String alias, ContactInfo nameEntry);
    void OnUpdateMessage(String storeName, WextMessage msg, Object oldKey, Object newKey);	
    void OnRemoveMessage(String storeName, Object key);
    void OnRegistered();
	void OnClearStore(String store, TaggedList keepList);	
	void OnProfileUpdated();
	void OnPasswordChanged();
	void OnGetAttachment(byte[] bytes, WextMessage wm);
    void OnLoadingGetAttachment(int aPercent,String aText);	
    void OnWextError(String code, String msg, WextMessage wm);
    /////////////////////////////
    //UI
    void destroyApp(boolean unconditional);
    void OnError(String text);
	void Trace(String msg);
	void ShowAlert(String text);
	void OnCloseDialog(int dialogID, Object extra);	
	boolean PlatformInvoke(String StringToInvoke);
	SmsReceiver getSMSReceiver();
	Thread getThrReceiver();
	void GoToUrl(String url);
	String getIPCountry();
	
	void OnGetProfile(String firstName, String lastName, String email, String receiveEmails);
}
