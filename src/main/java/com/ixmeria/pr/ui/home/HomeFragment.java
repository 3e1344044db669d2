/*
 * Plays one of three radio channels through a started service and shows the channel's current song
 * title and cover image. The channel number picks the stream address it stores in GlobalVariables,
 * the title URL and the cover-reader URL. onCreateView wires the buttons, shows the first title
 * and cover, and starts a one-second Handler loop. Every third tick the loop reads the title again
 * and counts polls whose title differs from the one shown. After a set number of such polls
 * ActualizarCover reloads the title and cover. Every network read here blocks the thread that
 * calls it.
 */
package com.ixmeria.pr.ui.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixmeria.pr.R;
import com.ixmeria.pr.ServicioMusica;
import com.ixmeria.pr.ui.GlobalVariables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class HomeFragment extends Fragment {

    private ImageButton ImageButtonPlay;
    private ImageButton ImageButtonStopPlay;
    private ImageButton ImageButtonTechno;
    private ImageButton ImageButtonDeep;
    private ImageButton ImageButtonPod;
    private ImageView Icono;
    private TextView cancion;
    private ImageView cover;
    private InputStream recordingStream;
    private TextView chivato;
    private MediaPlayer player;
    private boolean isRecording = false;
    private String resultado = "";
    private String archivo_imagen = "";
    private String TituloLeido;
    private String TituloMostrado;
    /**
     * Counts one-second ticks from 0 up to 3, then goes back to 0, so a title poll happens about
     * every 3 seconds.
     */
    private long ticks = 0;
    /**
     * Counts polls whose title differed from TituloMostrado; it is only reset when it reaches
     * differingPollsToRefresh or in the runnable's refresh branch.
     */
    private long differingPolls = 0;
    /**
     * Set to 1 on a differing poll and cleared on refresh; the shown code reads it only in the
     * debug log.
     */
    private long titleDiffers = 0;
    /**
     * With polls 3 s apart, 8 differing polls mean at least about 24 s between a title change and
     * the cover refresh.
     */
    private long differingPollsToRefresh = 8;
    /**
     * Channel number, 1 to 3 in the shown code; it selects the stream address, title URL, cover
     * reader and cover folder.
     */
    private long canal = 1;
    /**
     * Bound to the looper of the thread that creates the fragment, so the runnable and its network
     * reads run on that thread.
     */
    private Handler handler = new Handler();
    private TextView textStreamed;

    // Polls the current song title every 3 ticks and refreshes the cover after
    // the title has differed for differingPollsToRefresh polls.
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Trace: ticks goes 1, 2, 3; at 3 the title is read and ticks is set back to 0 before
            // the comparison.
            ticks = ticks + 1;
            Log.i("Titulo debug ", "a=" + ticks + " b=" + differingPolls + " ig=" + titleDiffers + " - " + TituloLeido + " T1 " + TituloMostrado);
            if (ticks == 3) {
                if (canal == 1) {
                    TituloLeido = LeerTitulo("http://203.0.113.10:9368/currentsong?sid=1");
                }
                if (canal == 2) {
                    TituloLeido = LeerTitulo("http://203.0.113.10:9958/currentsong?sid=1");
                }
                if (canal == 3) {
                    TituloLeido = LeerTitulo("http://203.0.113.10:9374/currentsong?sid=1");
                }
                ticks = 0;

                // ActualizarCover sets TituloMostrado before the first tick, and LeerTitulo never
                // returns null, so TituloMostrado is non-null here.
                if (!TituloMostrado.equals(TituloLeido)) {
                    titleDiffers = 1;
                    // differingPolls is cleared only on reaching differingPollsToRefresh, so differing
                    // polls add up even with matching polls between them.
                    differingPolls++;
                    if (differingPolls == differingPollsToRefresh) {
                        differingPolls = 0;
                        titleDiffers = 0;
                        ticks = 0;
                        // This also reloads TituloMostrado, so the next poll compares against the
                        // new title.
                        ActualizarCover();
                    }
                }
            }
            // Reposts itself on every run, whether or not it polled, so the loop only ends through
            // removeCallbacks in onDestroyView.
            handler.postDelayed(this, 1000);
        }

    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.main, container, false);

        // canal is 1 for a new fragment, so a new view starts with the first channel's stream
        // address.
        if (canal == 1)
            GlobalVariables.setRadio("http://203.0.113.10:9954");

        if (canal == 2)
            GlobalVariables.setRadio("http://203.0.113.10:9986");

        if (canal == 3)
            GlobalVariables.setRadio("http://203.0.113.10:9312");


        Icono = view.findViewById(R.id.imageView1);
        ImageButtonPlay = view.findViewById(R.id.imageButtonPlay);
        ImageButtonStopPlay = view.findViewById(R.id.imageButtonStopPlay);
        ImageButtonTechno = view.findViewById(R.id.imageButtonTechno);
        ImageButtonDeep = view.findViewById(R.id.imageButtonDeep);
        ImageButtonPod = view.findViewById(R.id.imageButtonPod);

        // Play and stop swap visibility, so only one of the two buttons is shown at a time.
        ImageButtonPlay.setVisibility(View.VISIBLE);
        ImageButtonStopPlay.setVisibility(View.GONE);

        // Starts the service without changing the stored address, so it plays whatever channel was
        // stored last.
        ImageButtonPlay.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ImageButtonPlay.setVisibility(View.GONE);
                ImageButtonStopPlay.setVisibility(View.VISIBLE);
                getActivity().startService(new Intent(getActivity(), ServicioMusica.class));
            }
        });
        // The address is stored before the service is stopped and started again. Stopping first
        // makes startService create a new service instance instead of sending another start to the
        // one already running.
        ImageButtonTechno.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                canal = 1;
                ImageButtonPlay.setVisibility(View.GONE);
                ImageButtonStopPlay.setVisibility(View.VISIBLE);
                Icono.setImageResource(R.drawable.icon1);
                GlobalVariables.setRadio("http://203.0.113.10:9954");
                getActivity().stopService(new Intent(getActivity(), ServicioMusica.class));
                getActivity().startService(new Intent(getActivity(), ServicioMusica.class));
                // Reloads the title and cover for the new channel at once. differingPolls is not
                // reset here, so differing polls counted on the old channel still count toward the
                // next refresh.
                ActualizarCover();
                cover.setVisibility(View.VISIBLE);
                Icono.setVisibility(View.GONE);
            }
        });
        ImageButtonDeep.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                canal = 2;
                ImageButtonPlay.setVisibility(View.GONE);
                ImageButtonStopPlay.setVisibility(View.VISIBLE);
                Icono.setImageResource(R.drawable.icon2);
                GlobalVariables.setRadio("http://203.0.113.10:9986");
                getActivity().stopService(new Intent(getActivity(), ServicioMusica.class));
                getActivity().startService(new Intent(getActivity(), ServicioMusica.class));
                ActualizarCover();
                cover.setVisibility(View.VISIBLE);
                Icono.setVisibility(View.GONE);
            }
        });
        ImageButtonPod.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                canal = 3;
                ImageButtonPlay.setVisibility(View.GONE);
                ImageButtonStopPlay.setVisibility(View.VISIBLE);
                Icono.setImageResource(R.drawable.icon5);
                GlobalVariables.setRadio("http://203.0.113.10:9312");
                getActivity().stopService(new Intent(getActivity(), ServicioMusica.class));
                getActivity().startService(new Intent(getActivity(), ServicioMusica.class));
                ActualizarCover();
                cover.setVisibility(View.VISIBLE);
                Icono.setVisibility(View.GONE);
            }
        });

        ImageButtonStopPlay.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ImageButtonPlay.setVisibility(View.VISIBLE);
                ImageButtonStopPlay.setVisibility(View.GONE);
                getActivity().stopService(new Intent(getActivity(), ServicioMusica.class));
            }
        });

        // Allows the blocking network reads in this class to run on the calling thread without a
        // StrictMode violation; it is set before ActualizarCover below makes the first read.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Both views must be looked up before ActualizarCover, which writes the title into cancion
        // and the bitmap into cover.
        cancion = view.findViewById(R.id.textViewCancion);
        cover = view.findViewById(R.id.imageView2);

        // The first tick comes 3 s from now; ActualizarCover below runs before it and sets
        // TituloMostrado.
        handler.postDelayed(runnable, 3000);

        ActualizarCover();
        // Seeds TituloLeido so that it and TituloMostrado both hold the current title before the
        // first poll.
        if (canal == 1) {
            TituloLeido = LeerTitulo("http://203.0.113.10:9368/currentsong?sid=1");
        }
        if (canal == 2) {
            TituloLeido = LeerTitulo("http://203.0.113.10:9958/currentsong?sid=1");
        }
        if (canal == 3) {
            TituloLeido = LeerTitulo("http://203.0.113.10:9374/currentsong?sid=1");
        }
        // The cover image replaces the channel icon as soon as the first cover is loaded.
        cover.setVisibility(View.VISIBLE);
        Icono.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView posts the loop again for the new view.
        handler.removeCallbacks(runnable);
    }

    /**
     * Runs in order: a title read, a cover-reader read and an image download, all blocking.
     * TituloMostrado is replaced by the fresh title, and the runnable compares its polls against
     * that value.
     */
    private void ActualizarCover() {
        if (canal == 1) {
            TituloMostrado = LeerTitulo("http://203.0.113.10:9368/currentsong?sid=1");
            LeerCover("http://covers.example/radio365/player_beta_ior/cover_reader.php");
        }
        if (canal == 2) {
            TituloMostrado = LeerTitulo("http://203.0.113.10:9958/currentsong?sid=1");
            LeerCover("http://covers.example/radio365/DeepCoverServer/cover_reader.php");
        }
        if (canal == 3) {
            TituloMostrado = LeerTitulo("http://203.0.113.10:9374/currentsong?sid=1");
            LeerCover("http://covers.example/radio365/PodCoverServer/cover_reader.php");
        }
        cancion.setText(TituloMostrado);
        Log.i("Titulo1:", TituloMostrado);
        // If LeerCover read nothing, archivo_imagen is empty, new URL fails, getBitmapFromURL
        // returns null and the cover image is cleared.
        cover.setImageBitmap(getBitmapFromURL(archivo_imagen));
    }

    /**
     * Joins every line of the response with no separator, so a body of "a" and "b" on two lines
     * gives "ab". On an error it returns the text read before the failure, or "" if nothing was
     * read. It never returns null. It writes its result to the shared resultado field, which is
     * cleared on each call.
     */
    private String LeerTitulo(String direccion) {
        resultado = "";
        try {
            // Create a URL for the desired page
            URL url = new URL(direccion);


            // Read all the text returned by the server
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(url.openStream()))) {
                String str;
                Log.i("resultado", "creo el buffer");
                while ((str = in.readLine()) != null) {
                    // str is one line of text; readLine() strips the newline character(s)
                    System.out.println(str);
                    resultado = resultado + str;

                }
            }

        } catch (MalformedURLException e) {
            System.out.println("Malformed URL: " + e.getMessage());
        } catch (IOException e) {
            System.out.println("I/O Error: " + e.getMessage());
        }
        Log.i("resultado", resultado);
        return resultado;
    }

    /**
     * Stores its result in the archivo_imagen field instead of returning it. Only the first
     * response line is kept, and that line is then stripped of the wrapping div tags. On failure
     * the field keeps whatever was built before the error, and it stays "" if nothing was read.
     */
    private void LeerCover(String direccion) {
        archivo_imagen = "";
        Log.i("titulo cover url", direccion);
        try {
            int cont = 0;
            // Create a URL for the desired page
            URL url = new URL(direccion);

            // Read all the text returned by the server
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(url.openStream()))) {
                String str;

                while ((str = in.readLine()) != null) {
                    // str is one line of text; readLine() strips the newline character(s)
                    System.out.println(str);
                    cont++;
                    if (cont == 1) archivo_imagen = archivo_imagen + str;
                }
                Log.i("titulo cover antes", archivo_imagen);
                // replace removes every occurrence, so a first line of the form <div
                // id="scores">URL</div> becomes just URL.
                archivo_imagen = archivo_imagen.replace("</div>", "");
                archivo_imagen = archivo_imagen.replace("<div id=\"scores\">", "");
            }

        } catch (MalformedURLException e) {
            System.out.println("Malformed URL: " + e.getMessage());
        } catch (IOException e) {
            System.out.println("I/O Error: " + e.getMessage());
        }
        Log.i("titulo cover", archivo_imagen);

    }

    /**
     * The delimiter set is the two characters backslash and hyphen. For "Artist - Title" the
     * tokens are "Artist " and " Title", and the result ends in "/Title.jpg". Fewer than two
     * tokens makes nextToken throw NoSuchElementException.
     */
    private void Archivo(String str) {
        StringTokenizer tokentrozos = new StringTokenizer(str, "\\-");
        tokentrozos.nextToken();
        String nombre = tokentrozos.nextToken();
        if (canal == 1) {
            archivo_imagen = "http://covers.example/radio362/images/covers/" + nombre.trim() + ".jpg";
        }
        if (canal == 2) {
            archivo_imagen = "http://covers.example/radio362/images/coversDeep/" + nombre.trim() + ".jpg";
        }
        if (canal == 3) {
            archivo_imagen = "http://covers.example/radio362/images/coversPod/" + nombre.trim() + ".jpg";
        }

    }

    /**
     * Returns null when the URL is malformed or an I/O error occurs. It also returns null when
     * BitmapFactory cannot decode the bytes as an image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            Log.e("src", src);
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                Log.e("Bitmap", "returned");
                return myBitmap;
            } finally {
                // Runs after try-with-resources has closed the input stream, so the connection is
                // released on success and on a read error alike.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage());
            return null;
        }
    }
}
