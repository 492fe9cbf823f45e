/*
 * Sends the latest GPS position to a fixed web endpoint as a JSON POST about once a second, for as
 * long as the system keeps the enqueued job running. onCreate registers the service for GPS
 * updates. onLocationChanged replaces the static posicaoAviao and increments soma. Each pass of
 * the loop in onHandleWork starts a PostRequestTask, which reads posicaoAviao when it runs.
 * onDestroy unregisters the listener. soma and posicaoAviao are static, so every instance shares
 * them, and getSoma exposes the count.
 */
package pelvirix.com.wacbras;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;

import androidx.core.app.JobIntentService;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class BackgroundService extends JobIntentService implements LocationListener {

    /**
     * Count of location fixes received. It grows by one on each onLocationChanged and is never
     * reset in this class.
     */
    static int soma = 0;

    static int getSoma(){
        return soma;
    }

    private LocationManager locationManager;
    /**
     * Holds 0,0 until the first GPS fix arrives, so any request sent before that carries those
     * coordinates.
     */
    static LatLng posicaoAviao = new LatLng(0.0, 0.0);

    /**
     * Holds only the most recently started task, because each loop pass overwrites it.
     */
    PostRequestTask postRequestTask;

    @Override
    public void onCreate() {
        super.onCreate();

        // Inicialize o LocationManager
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // With minTime 0 and minDistance 0, every fix the GPS provider delivers reaches
        // onLocationChanged. If the location permission is missing, the SecurityException is
        // caught and posicaoAviao keeps its previous value.
        if (locationManager != null) {
            try {
                // Solicite atualizações de localização
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            // Stops location callbacks to a service that is being destroyed.
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Cria uma tarefa de segundo plano usando AsyncTask; sends until the system stops the work
                        while(!isStopped()) {

                            // A new task is built on each pass because an AsyncTask instance can
                            // execute only once. The onPostExecute override only calls super, so
                            // the server response is dropped.
                            postRequestTask = new PostRequestTask() {
                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);
                                }
                            };

                            // Executa a tarefa de segundo plano
                            postRequestTask.execute();

                            // The sleep paces the loop. execute() runs tasks one after another on
                            // AsyncTask's default serial executor, so a slow request delays the
                            // tasks queued behind it.
                            try {
                                // intervalo entre envios (1 segundo)
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // The system stops the work by interrupting this thread.
                                return;
                            }
                        }


    }

    public class PostRequestTask extends AsyncTask<Void, Void, String> {

        private static final String TAG = "PostRequestTask";

        public void cancelTask() {
            if (getStatus() == Status.RUNNING) {
                cancel(true);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Cancellation is checked only here, before the connection is opened.
            if (isCancelled()) {
                return null; // Tarefa cancelada, abandone a operação de rede.
            }
            String urlString = "https://www.sample-host.example/wp-json/api/YOUR_API_KEY/enviadados/";
            // Only latitude and longitude change between requests. Both are read from the static
            // posicaoAviao when the task runs, not when it was created.
            String postData = "{\"id\": \"1\", \"latitude\": " + posicaoAviao.latitude + ", \"longitude\": " + posicaoAviao.longitude + ", \"velocidade\": 10, \"proa\": 90, \"altitude\": 2589, \"registro\": \"PT-WQQ\", \"modelo\": \"Cessna 152\", \"nome\": \"Fulano\", \"whatsapp\": \"(00)00000-0000\", \"origem\": \"SBPG\", \"destino\": \"SSQT\"}";

            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                try(DataOutputStream os = new DataOutputStream(conn.getOutputStream())) {
                    byte[] input = postData.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                // This waits for the status line. For an error status, getInputStream below
                // throws, and the catch returns null.
                conn.getResponseCode();

                try(BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine);
                    }
                    return response.toString();
                }

            } catch (Exception e) {
                // Any failure, including a network error or an error status, makes the task's
                // result null.
                return null; // Em caso de erro, retorne nulo
            } finally {
                // The connection is released in every case, whether the request succeeded or
                // failed.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }




    /**
     * Job id 10 must be the same for all work enqueued to this service class.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // Enfila o trabalho para ser executado em segundo plano
        JobIntentService.enqueueWork(context, BackgroundService.class, 10, intent);
    }

    /**
     * LatLng is immutable, so a new object replaces the shared reference instead of being changed
     * in place.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Este método é chamado quando a localização é alterada
        posicaoAviao = new LatLng(location.getLatitude(), location.getLongitude());
        soma++;
    }

}
