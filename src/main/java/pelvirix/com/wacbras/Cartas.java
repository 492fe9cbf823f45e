/*
 * Data holder with four public string fields that callers assign after using the empty
 * constructor.
 */
package pelvirix.com.wacbras;

public class Cartas {


    public String IcaoCode;
    public String data;
    public String arquivo;
    public String link;

    public Cartas() {
        //vazio!
    }

}
