/*
 * Keeps a List in step with a Vector of tag objects, one tag per row at the same index, so rows
 * can be found, replaced, re-imaged or removed by tag. Lookups use Vector.indexOf, which matches
 * by equals. Both constructors build an IMPLICIT list.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 *
 * List cobntaining a tag for each item so you can always know what its current dat afor retrieval
 * Helpful for user lists for Wexters return
 */
public final class TaggedList extends List {

    Vector items;
    private Object tag;

    private void createItems() {
        items = new Vector(100);
    }

    public final Object getTag() {
        return tag;
    }

    public final Object getItem(int index) {
        return items.elementAt(index);
    }

    public final void replaceItem(Object oldItem, Object newItem) {

        int index;
        if ((index = items.indexOf(oldItem)) >= 0) {
            items.setElementAt(newItem, index);
        }
    }

    public TaggedList(String title, int listType) {
        super(title, List.IMPLICIT);
        createItems();
    }

    public TaggedList(String title, int listType, Object tag) {
        super(title, List.IMPLICIT);
        this.tag = tag;
        createItems();
    }

    public final int append(String stringPart, Image imagePart) {
        // A plain append stores a null tag, so the two sequences keep equal length and matching
        // indexes.
        items.addElement(null);
        return super.append(stringPart, imagePart);
    }

    public final void insertItem(int i, String s, Image im, Object obj) {
        // The tag and the row both go in at position 0, so the newest item is listed first.
        items.insertElementAt(obj, 0);
        if (size() == 0) {
            super.append(s, im);
        } else {
            super.insert(0, s, im);
        }
    }

    public final void setItemImage(Object itemTag, Image image) {
        // An unknown tag gives index -1, and the List call then throws.
        int idx = items.indexOf(itemTag);
        super.set(idx, super.getString(idx), image);

    }

    public final Image getItemImage(Object itemTag) {
        return (super.getImage(items.indexOf(itemTag)));

    }

    public final void removeItem(Object itemTag) throws Exception {
        try {
            int idx = items.indexOf(itemTag);
            // The row is deleted before the tag, so an unknown tag (index -1) fails before either
            // sequence changes, and the failure is rethrown as a generic Exception.
            super.delete(idx);
            items.removeElementAt(idx);
        } catch (Exception ex) {
            throw new Exception("Invalid list item tag");
        }
    }

    public final Object getSelectedItem() {
        return items.elementAt(super.getSelectedIndex());
    }

    /**
     * Copies the tags into a new array in row order, with null for rows added by plain append.
     */
    public final Object[] getItems() {
        Object[] result;
        Enumeration e = items.elements();
        result = new Object[items.size()];
        int i = 0;
        while (e.hasMoreElements()) {
            result[i++] = e.nextElement();
        }
        return result;
    }
}
