/*
 * Data holder with four public string fields, assigned directly after the empty constructor.
 */
package pelvirix.com.wacbras;

public class NascerPorSol {

    public String aero;
    public String date;
    public String sunrise;
    public String sunset;

    public NascerPorSol() {
        //vazio!
    }

}
