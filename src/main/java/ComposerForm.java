/*
 * Builds and runs the contacts screen. refreshList copies MessageStore.contacts into three
 * index-aligned arrays (row labels, phone numbers, images) with a fixed support row first, sorts
 * them together by label, and builds an implicit List with its commands. commandAction reads the
 * selected index back into phoneNumbers or parses the row text, then hands the result to the
 * MessengerListener host or opens an add form. list and phoneNumbers are only built by
 * refreshList, so it must run before any command arrives.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public final class ComposerForm extends Form implements CommandListener,ItemStateListener{
    private Display display;
    public List list;
    private WextClient settings;
    private MessengerListener host;
    private boolean initialized;
    boolean emptyList=false;
    private Ticker refreshTicker=new Ticker("Refeshing Wexters... Please Wait...");
    private Command refreshCommand=new Command("Refresh Wexters",Command.BACK,3);
    private Command viewProfileCommand=new Command("View Profile",Command.ITEM,4);
    private Command flashCommand=new Command("Flash/Call",Command.ITEM,5);
    private Command addCommand=new Command("Add Wexter",Command.BACK,2);
    private Command backCommand=new Command("Back",Command.BACK,1);
    /**
     * Index-aligned with the list rows; slot 0 (the support row) is never filled, so it stays null
     * and moves with that row during sorting.
     */
    private String[] phoneNumbers;
    public ComposerForm(Display d,MessengerListener h,WextClient s) {
        super("Wexters");
        host = h;
        display=d;
        settings = s;
        initialized = false;
        try{
            Vector v=new Vector();
        }
        catch(Exception e){
            host.OnError("error during message composer init "+e.toString());
        }
    }
    public final void refreshList(){
        // Each array gets one extra slot, index 0, for the support row, so contacts fill indexes 1
        // to size.
        String[] list_items=new String[MessageStore.contacts.size()+1];
        phoneNumbers=new String[MessageStore.contacts.size()+1];
        Image[] imgArray=new Image[MessageStore.contacts.size()+1];
        list_items[0]=" Wext Support (611)";
        Image pic=null,pic2=null;
        // If the default icon cannot be loaded, pic stays null and every fallback row has no
        // image.
        try {
            pic = Image.createImage("/user.png");
            imgArray[0]=pic;
        } catch (Exception e) {
        }
        int counter=1;
        Enumeration e=(MessageStore.contacts.elements());
        while(e.hasMoreElements()){
            ContactInfo contact=(ContactInfo)e.nextElement();
            list_items[counter]=contact.getFirstName()+" "+contact.getLastName()+" ("+contact.getAddress()+")";
            try{
                CountryList c=new CountryList();
                String phone=contact.getAddress();
                // Addresses shorter than 10 characters without an '&' are rewritten through
                // CountryList using the stored country before serving as phone number and picture
                // key.
                if(phone.length()<10 && phone.indexOf('&')==-1){
                    phone=c.normalizePhone(WextClient.getCountry(),phone);
                }
                phoneNumbers[counter]=phone;
                System.out.println("**on wexters list Wext.Picture."+phone);
                // A missing picture entry or bad image data throws, and the catch gives the row
                // the default icon; phoneNumbers stays null only if the throw came before the
                // number was stored.
                byte[] a=WextClient.getBytes("Wext.Picture."+phone);
                pic2 = Image.createImage(a,0,a.length);
                imgArray[counter]=pic2;
            }
            catch(Exception ex){
                CountryList c=new CountryList();
                String phone=contact.getAddress();
                if(phone.length()<10){
                    try{
                        phone=c.normalizePhone(WextClient.getCountry(),phone);
                    }catch(Exception eConn){
                        eConn.printStackTrace();
                    }
                }
                imgArray[counter]=pic;
            }
            counter++;
        }
        // A failed sort is ignored and rows keep enumeration order.
        try{sortByName(list_items,imgArray,phoneNumbers);}catch(Exception eSort){}
        // counter ends at contacts plus one, so 2 or more means at least one contact and exactly 1
        // means none.
        if (counter>=2){
            list=new List("Friends who Wext ("+MessageStore.contacts.size()+")",List.IMPLICIT,list_items,imgArray);
            list.setCommandListener(this);
            list.addCommand(backCommand);
            list.addCommand(refreshCommand);
            list.addCommand(addCommand);
            list.addCommand(viewProfileCommand);
            list.addCommand(flashCommand);
            emptyList=false;
        }
        else if(counter==1){
            list=new List("No Wexters friends found",List.IMPLICIT,list_items,imgArray);
            list.setCommandListener(this);
            list.addCommand(backCommand);
            list.addCommand(refreshCommand);
            list.addCommand(addCommand);
            // With no contacts the list holds the support row plus this help row, and emptyList
            // lets SELECT recognise the help row.
            list.append("Help: You have no friends on Wext, use Tell-a-Friend to invite contacts to download Wext.",null);
            emptyList=true;
            try {
                // On the first run an empty list triggers one refresh automatically, then the flag
                // is cleared so it does not repeat.
                if (WextClient.isFirstTime()){
                    this.commandAction(refreshCommand,this);
                    WextClient.setFirstTime(false);
                }
            }
            catch (Exception ex) {}
        }
    }
    /**
     * Bubble sort by label that swaps the same positions in all three arrays, keeping them
     * aligned; each pass pushes the largest remaining label to the end and a pass with no swaps
     * stops early. compareTo orders by character code, so the support label's leading space puts
     * it before letters; for example ["b (2)", "a (1)"] becomes ["a (1)", "b (2)"] after one swap.
     */
    private static void sortByName(String[] Name,Image[] Image1, String[] Phone){
        boolean sorted = false;
        String temp;
        Image image1;
        String Phone1;
        int n = Name.length;
        while(!sorted && --n >= 0){
            sorted = true;
            for(int i = 0; i < n; i++){
                if(Name[i].compareTo(Name[i+1])>0){
                    //swap Name
                    temp = Name[i];
                    Phone1 = Phone[i];
                    image1 = Image1[i];
                    Name[i] = Name[i+1];
                    Image1[i] = Image1[i+1];
                    Phone[i]= Phone[i+1];
                    Name[i+1] = temp;
                    Image1[i+1] = image1;
                    Phone[i+1] = Phone1;
                    sorted = false;
                }
            }
        }    
    }    
    /**
     * Any exception from a branch, such as an index out of range, is reported through host.OnError
     * rather than thrown.
     */
    public final void commandAction(Command c, Displayable  s){
        try{
            if(c==refreshCommand){
                list.setTicker(refreshTicker);
                host.OnCloseDialog(2,null); //refresh
            }
            else if(c==viewProfileCommand){
                // View Profile and Flash/Call are only added when contacts exist, and a null
                // number (the support row) is skipped.
                if(phoneNumbers[list.getSelectedIndex()]!=null)
                    host.View_Profile(phoneNumbers[list.getSelectedIndex()]);
            }
            else if(c==addCommand){
                AddByPinForm addByPinDialog = new AddByPinForm(display,host, settings);
                display.setCurrent(addByPinDialog);
                host.setCurrentScreen(ProtocolConstants.SCREEN_ADD_WEXTER);
        	}
            else if(c==flashCommand){
                String phoneNo=phoneNumbers[list.getSelectedIndex()];
                if(phoneNo==null){
                    return;
                }
                // Short numbers get the same country normalization before going to the host as a
                // tel: URI.
                if(phoneNo.length()<10){
                    CountryList countryNum=new CountryList();
                    phoneNo=countryNum.normalizePhone(WextClient.getCountry(),phoneNo);
                }
                host.Call("tel:"+phoneNo);
            }
            else if(c==backCommand){
                host.OnCloseDialog(0,null);
            }
            else if(c==List.SELECT_COMMAND){
                int selected=list.getSelectedIndex();
                String selectedText=list.getString(selected);
                if (emptyList && selectedText.startsWith("Help:")){
                    host.ShowAlert("You have no friends on Wext, use Tell-a-Friend to invite contacts to download Wext.");
                    return;
                }
                // The number is the text between the last '(' and the final character, so "Ann Lee
                // (1234)" gives "1234" and the support row gives "611".
                String num=selectedText.substring(selectedText.lastIndexOf('(')+1,selectedText.length()-1);
                String[] numArray=new String[1];
                numArray[0]=num;
                host.OnCloseDialog(1,numArray);
            }
            else{
                display.setCurrent(list);
                list.setCommandListener(this);
                list.addCommand(backCommand);
                list.addCommand(refreshCommand);               
            }
        }
        catch(Exception e){
            host.OnError("Error in composer:"+e.toString());
        }	
    }
    public final void itemStateChanged(Item item){
    }
}
