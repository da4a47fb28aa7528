/*
 * List adapter that builds ExtensionEntry rows from the extensionrow layout. getView sends
 * registered entries to tagInternalRow, which only tags the view 1. Other entries go to
 * bindExtensionRow, which tags the view 0 and fills in the name, number and extension text. The
 * tag makes getView reuse a recycled row only when it last showed the same kind of entry. The
 * PbxHelper built from the context fades inactive rows.
 */
package com.draredex.mimgulf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExtensionAdapter extends SimpleAdapter {

    int index = 0;
    boolean enabled = false;

    /**
     * This is the same list handed to the superclass. It must be an ArrayList of ExtensionEntry,
     * or the casts throw.
     */
    private ArrayList items;
    private Context context;

    PbxHelper helper;

    public ExtensionAdapter(Context context, List extensionTable, int resource, String[] from, int[] to) {
        super(context, extensionTable, resource, from, to);
        this.items = (ArrayList) extensionTable;
        this.context = context;
        helper = new PbxHelper(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ExtensionEntry entry = (ExtensionEntry) items.get(position);

        // Can we recycle?
        boolean recycling = (convertView != null);
        LayoutInflater inflater;
        // Tags are stored as Integers and read back with toString, so they compare as the text "1"
        // or "0".
        if (entry.registered)
            if (recycling && convertView.getTag().toString().equalsIgnoreCase("1"))
                return tagInternalRow(convertView, entry, position);
            else {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.extensionrow, null);
                return tagInternalRow(convertView, entry, position);
            }
        else if (recycling && convertView.getTag().toString().equalsIgnoreCase("0"))
            return bindExtensionRow(convertView, entry, position);
        else {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.extensionrow, null);
            return bindExtensionRow(convertView, entry, position);
        }

    }

    private View tagInternalRow(View row, ExtensionEntry ext, int pos) {
        row.setTag(1);
        return row;
    }

    private View bindExtensionRow(View row, ExtensionEntry ext, int pos) {
        row.setTag(0);
        // Rows with status 1 are fully opaque; any other status is drawn at 30% alpha.
        helper.setViewAlpha(row, (float) (ext.status == 1 ? 1 : 0.30));
        HashMap fields = ext.extras;
        TextView fullnameText = (TextView) row.findViewById(R.id.ExtensionName);
        TextView numberText = (TextView) row.findViewById(R.id.ExtensionNumber);
        TextView extensionText = (TextView) row.findViewById(R.id.txtExt);
        // Every key must be present in ext.extras, or toString throws.
        String fullname = fields.get(context.getString(R.string.fcname)).toString();
        String number = fields.get(context.getString(R.string.rCell_number)).toString();
        String extension = fields.get(context.getString(R.string.rUserid)).toString();
        String nick = fields.get(context.getString(R.string.rNick)).toString();
        String approved = fields.get(context.getString(R.string.rApproved)).toString();
        // The name tag holds the full name only for approved rows; unapproved rows get an empty
        // string.
        fullnameText.setTag((approved.equalsIgnoreCase("")) ? "" : fullname);
        numberText.setTag(nick);
        // Label choice: with both nick and name present, e.g. nick Bob and name Robert Smith, the
        // label is "Bob (Robert Smith)". If only one exists it is used as it is, and if neither
        // exists the label is "Unknown".
        if (fullname.equalsIgnoreCase("") && nick.equalsIgnoreCase(""))
            fullname = "Unknown";
        else if (fullname.equalsIgnoreCase(""))
            fullname = nick;
        else if (!nick.equalsIgnoreCase(""))
            fullname = nick + " (" + fullname + ")";
        // With no name or nick, the phone number moves up to the name line and the number line
        // reads Unknown.
        if (fullname.equalsIgnoreCase("Unknown") && !number.equalsIgnoreCase("")) {
            fullname = number;
            number = "Unknown";
        }
        if (number.equals("") || approved.equalsIgnoreCase(""))
            numberText.setVisibility(View.GONE);
        else
            numberText.setVisibility(View.VISIBLE);
        fullnameText.setText(fullname);
        extensionText.setText(stripPrefix(extension));
        numberText.setText(number);
        extensionText.setTag(extension);
        // Unapproved rows replace the shown label with the nick, or with the RESTRICTED string
        // when there is no nick, and their number line stays hidden.
        if (approved.equalsIgnoreCase("")) {
            fullname = (nick.equalsIgnoreCase("")) ? context.getString(R.string.RESTRICTED) : nick;
            fullnameText.setText(fullname);
        }
        return row;
    }

    /**
     * Drops the first four characters of nine-character ids, e.g. "123456789" becomes "56789"; ids
     * of any other length are returned unchanged.
     */
    public String stripPrefix(String id) {
        if (id.length() == 9)
            return id.substring(4);
        else
            return id;
    }


}
