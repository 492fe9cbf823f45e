/*
 * Binds each flight-plan leg to one list row: the row's hint comes from list, and its input fields
 * are filled from parallel string lists indexed by the row position. The caller fills the public
 * lists before the list view binds rows. Only the altitude field writes back: its watcher stores
 * the typed text in this adapter's altitude list and in MapsActivity's static altitude list at the
 * same index. Every bind also appends the row's fields to the listaEdt lists, which are never
 * cleared here.
 */
package pelvirix.com.wacbras;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;

import androidx.core.text.HtmlCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class customAdapterPernas extends BaseAdapter implements ListAdapter {
    /**
     * Row labels; its size is what getCount reports, so it sets how many rows are bound.
     */
    public ArrayList<String> list = new ArrayList<String>();
    /**
     * These lists get another entry on every getView call, so a field reused for several positions
     * appears in them more than once.
     */
    public ArrayList<TextInputEditText> listaEdtPernas = new ArrayList<TextInputEditText>();
    public ArrayList<TextInputEditText> listaEdtRumoPernas = new ArrayList<TextInputEditText>();
    public ArrayList<TextInputEditText> listaEdtDistanciaPerna = new ArrayList<TextInputEditText>();
    public ArrayList<TextInputEditText> listaEdtTempoPerna = new ArrayList<TextInputEditText>();
    public ArrayList<TextInputEditText> listaEdtETOPerna = new ArrayList<TextInputEditText>();
    public ArrayList<TextInputEditText> listaEdtCombustivelPerna = new ArrayList<TextInputEditText>();
    public ArrayList<TextInputEditText> listaEdtAltitudePerna = new ArrayList<TextInputEditText>();

    /**
     * Parallel lists read by row position; each needs at least list.size() entries, or getView
     * throws IndexOutOfBoundsException.
     */
    public ArrayList<String> listNomesPernasPlanoDeVoo = new ArrayList<String>();
    public ArrayList<String> listRumoPernasPlanoDeVoo = new ArrayList<String>();
    public ArrayList<String> listDistanciaPernasPlanoDeVoo = new ArrayList<String>();
    public ArrayList<String> listTempoPernasPlanoDeVoo = new ArrayList<String>();
    public ArrayList<String> listETOPernasPlanoDeVoo = new ArrayList<String>();
    public ArrayList<String> listCombustivelPernasPlanoDeVoo = new ArrayList<String>();
    public ArrayList<String> listAltitudePernasPlanoDeVoo = new ArrayList<String>();
    /**
     * Read only for rows whose leg name does not contain "ICAO".
     */
    public ArrayList<String> listNomeTemdado = new ArrayList<String>();
    private Context context;

    /**
     * Starts at 0 and is neither reset nor read in this class.
     */
    int soma = 0;


    /**
     * The list reference itself is kept, so the caller's later changes to that list change
     * getCount.
     */
    public customAdapterPernas(ArrayList<String> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0, so ids don't tell rows apart.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when the list view has no recycled row to reuse.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.custom_layout_listview_pernas, null);
        }

        //Handle TextView and display string from your list
        TextInputLayout perna = view.findViewById(R.id.perna);
        perna.setHint(list.get(position));
        // Tags hold the row index so code that only has the view can find its row.
        perna.setTag(position);

        //Handle EditTextView and display string from your list

        TextInputEditText edtPerna = view.findViewById(R.id.edtPerna);
        // Leg names containing "ICAO" show an empty field (a recycled row's text is cleared); other
        // legs show the listNomeTemdado entry in black, then the leg name in green.
        if(!listNomesPernasPlanoDeVoo.get(position).contains("ICAO")) {
            // For example, listNomeTemdado "X" and leg name "Y" show "X -> " in black, then "Y" in
            // green.
            edtPerna.setText(HtmlCompat.fromHtml("<span style='color: #000000;'>" + listNomeTemdado.get(position) + " -> </span>" +
                    "<span style='color: #00cc00;'>" + listNomesPernasPlanoDeVoo.get(position) + "</span>", HtmlCompat.FROM_HTML_MODE_LEGACY));
            // Each row shows its own origin, however often it is bound; soma only counts the binds
            // of non-ICAO rows.
            soma++;
        } else {
            edtPerna.setText("");
        }
        edtPerna.setTag(position);

        TextInputEditText edtRumoPerna = view.findViewById(R.id.edtRumoPerna);
        // These fields only display the stored strings; nothing in this class writes their edits
        // back.
        edtRumoPerna.setText(listRumoPernasPlanoDeVoo.get(position));
        edtRumoPerna.setTag(position);

        TextInputEditText edtDistanciaPerna = view.findViewById(R.id.edtDistanciaPerna);
        edtDistanciaPerna.setText(listDistanciaPernasPlanoDeVoo.get(position));
        edtDistanciaPerna.setTag(position);

        TextInputEditText edtTempoPerna = view.findViewById(R.id.edtTempoPerna);
        edtTempoPerna.setText(listTempoPernasPlanoDeVoo.get(position));
        edtTempoPerna.setTag(position);

        TextInputEditText edtETOPerna = view.findViewById(R.id.edtETOPerna);
        edtETOPerna.setText(listETOPernasPlanoDeVoo.get(position));
        edtETOPerna.setTag(position);

        TextInputEditText edtCombustivelPerna = view.findViewById(R.id.edtCombustivelPerna);
        edtCombustivelPerna.setText(listCombustivelPernasPlanoDeVoo.get(position));
        edtCombustivelPerna.setTag(position);

        TextInputEditText edtAltitudePerna = view.findViewById(R.id.edtAltitudePerna);
        // The tag comes first: the row's one watcher, added when the row was inflated, reads its
        // position from it, also when a recycled row takes its new text.
        edtAltitudePerna.setTag(position);
        edtAltitudePerna.setText(listAltitudePernasPlanoDeVoo.get(position));

        // The watcher is added only to newly inflated rows, so a recycled row keeps its single
        // watcher. On a new row it is added after setText, so the initial text does not fire it.
        if (convertView == null) {
            edtAltitudePerna.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The position comes from the tag rather than the enclosing parameter, because
                    // a recycled row serves other positions later.
                    int position = (int) edtAltitudePerna.getTag();
                    // An emptied field is stored as "0" in both lists: clearing "1500" stores "0"
                    // while the field stays empty.
                    if (edtAltitudePerna.getText().toString().length() == 0){
                        listAltitudePernasPlanoDeVoo.set(position, "0");
                        // The static list in MapsActivity is updated in step and needs an entry at
                        // this index too.
                        MapsActivity.listAltitudePernasPlanoDeVoo.set(position, "0");
                    }
                    if (edtAltitudePerna.getText().toString().length() > 0) {
                        listAltitudePernasPlanoDeVoo.set(position, edtAltitudePerna.getText().toString());
                        MapsActivity.listAltitudePernasPlanoDeVoo.set(position, edtAltitudePerna.getText().toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Appended on every bind, including repeated binds of the same position.
        listaEdtPernas.add(edtPerna);
        listaEdtRumoPernas.add(edtRumoPerna);
        listaEdtDistanciaPerna.add(edtDistanciaPerna);
        listaEdtTempoPerna.add(edtTempoPerna);
        listaEdtETOPerna.add(edtETOPerna);
        listaEdtCombustivelPerna.add(edtCombustivelPerna);
        listaEdtAltitudePerna.add(edtAltitudePerna);

        // Only the row index is set here; no click handler is attached in this class.
        Button btnNomePerna = view.findViewById(R.id.btnNomePerna);
        btnNomePerna.setTag(position);
        return view;
    }
}
