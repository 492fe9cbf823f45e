/*
 * Data holder with thirty-six public string fields and an empty constructor. Callers assign the
 * fields directly, and any field that is never assigned stays null. Values such as year and number
 * are kept as text, with no conversion or checks.
 */
package pelvirix.com.wacbras;

public class Notam {

    public String id;
    public String ref_id;
    public String ref;
    public String ref_s;
    public String d;
    public String b;
    public String c;
    public String e;
    public String f;
    public String g;
    public String status;
    public String year;
    public String number;
    public String cod;
    public String traffic;
    public String fir;
    public String upper;
    public String lower;
    public String loc;
    public String cat;
    public String dist;
    public String purpose;
    public String scope;
    public String state;
    public String cidade;
    public String uf;
    public String aero;
    public String geo;
    public String geo_url;
    public String n;
    public String origem;
    public String tp;
    public String nof;
    public String seqnumber;
    public String dt;
    public String s;


    public Notam() {
        //vazio!
    }

}
