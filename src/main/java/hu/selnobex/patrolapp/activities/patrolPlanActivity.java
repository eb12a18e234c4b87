/*
 * Shows a paged table of patrol plan entries read from DbHelper, ten rows per page, under a header
 * that shows the object display name and connectivity state. onCreate binds the views and draws
 * page zero. onResume starts a one-second Timer whose task posts a message to msgHndlr, which
 * redraws the current page on the main thread, and onPause cancels that timer. The previous and
 * next handlers move pagenum within the bounds computed by the last redraw, and tapping a row
 * opens patrolPlanDetailsActivity with that row's patrol id.
 */
package hu.selnobex.patrolapp.activities;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.dao.PatrolListItemDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.network.InternetConnDetect;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.topcop.R;

import java.util.Timer;
import java.util.TimerTask;

public class patrolPlanActivity extends AppCompatActivity {
    private SharedPref sHP;
    private TextView onlineText;
    private Button patrolPlanPrev;
    private Button patrolPlanNext;
    private TextView patrolPlanPages;
    private TableLayout patrolTable;
    private ImageView onlineIcon;
    private TextView objDispName;
    private InternetConnDetect netDetect;
    private WifiManager wifiManager;
    /**
     * Created fresh in each onResume and cancelled in onPause, because a cancelled Timer cannot be
     * scheduled again.
     */
    private Timer hartBeat;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper; ticks sent from the background Timer thread are handled here, where touching views
     * is allowed.
     */
    final Handler msgHndlr = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle b = msg.getData();

            String from = b.getString("from");
            String type = b.getString("type");

            // Messages missing either key are ignored; only a hartBeat tick does any work,
            // redrawing whatever page pagenum currently points at.
            if ((from != null)&&(type != null)){
                switch (from){
                    case "hartBeat":
                        switch (type){
                            case "tick":
                                redrawPatrolTable(pagenum);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Zero-based page index; the rows shown start at offset pagenum*pagesize.
     */
    private int pagenum=0;
    private final int pagesize=10;
    /**
     * Cached by each redraw and read by patrolNextPageClick to decide whether another page exists,
     * so it is only as fresh as the last redraw.
     */
    private int allRecordsLimited=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrolplan);

        sHP = new SharedPref(this);

        onlineIcon=findViewById(R.id.header_online_icon);
        onlineText=findViewById(R.id.header_online_text);

        FrameLayout gpsHeaderCnt=findViewById(R.id.gpsHeaderCnt);
        // The null check lets this code run with layouts that have no GPS header container.
        if (gpsHeaderCnt!=null) gpsHeaderCnt.setVisibility(View.GONE);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        objDispName = (TextView) findViewById(R.id.header_object_display_name);
        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));

        netDetect=new InternetConnDetect(this);
        if (netDetect.checkConn()) {
            if (netDetect.hasActiveWifiConn) {
                onlineIcon.setImageResource(R.drawable.ic_wifi_on);
                onlineText.setText(R.string.online);
            } else {
                onlineIcon.setImageResource(R.drawable.ic_wifi_mobil);
                onlineText.setText(R.string.mobilenet_only);
            }
        } else {
            onlineIcon.setImageResource(R.drawable.ic_wifi_off);
            onlineText.setText(R.string.offline);
        }


        patrolPlanPrev = findViewById(R.id.patrolPlanPrev);
        patrolPlanPages = findViewById(R.id.patrolPlanPages);
        patrolPlanNext = findViewById(R.id.patrolPlanNext);
        patrolTable = findViewById(R.id.patrolTable);

        // Draws the table once so it is filled before the first timer tick arrives.
        redrawPatrolTable(pagenum);

    }

    /**
     * Rebuilds the whole screen from the database on every call: header text, connectivity icon,
     * paging buttons, page label and rows. The parameter shadows the field, and callers pass the
     * field's current value.
     */
    private void redrawPatrolTable(int pagenum){

        objDispName.setText(sHP.getValue("OBJECT_DISPLAY_NAME"));
        if (netDetect.checkConn()){
            if (netDetect.hasActiveWifiConn){
                onlineIcon.setImageResource(R.drawable.ic_wifi_on);
                onlineText.setText(R.string.online);
            } else {
                onlineIcon.setImageResource(R.drawable.ic_wifi_mobil);
                onlineText.setText(R.string.mobilenet_only);
            }
        } else {
            onlineIcon.setImageResource(R.drawable.ic_wifi_off);
            onlineText.setText(R.string.offline);
        }

        // allRecords is only shown in parentheses, while allRecordsLimited drives the paging
        // bounds and the choice of the empty-table case.
        int allRecords=DbHelper.getPatrolPlanListSize(this);
        allRecordsLimited=DbHelper.getPatrolPlanListSizeLimited4weeks(this);

        if (pagenum > 0){
            patrolPlanPrev.setEnabled(true);
            patrolPlanPrev.setBackgroundColor(0xFFFF644B);
        } else {
            patrolPlanPrev.setEnabled(false);
            patrolPlanPrev.setBackgroundColor(0xFF515151);
        }

        // Next is enabled only if rows exist past the current page. With 25 limited records, page
        // 1 gives 20 < 25 (enabled), while page 2 gives 30 < 25, which is false (disabled).
        if ((pagenum+1)*pagesize < allRecordsLimited){
            patrolPlanNext.setEnabled(true);
            patrolPlanNext.setBackgroundColor(0xFFFF644B);
        } else {
            patrolPlanNext.setEnabled(false);
            patrolPlanNext.setBackgroundColor(0xFF515151);
        }

        // Shows the zero-based offset of the first row, the limited total and the full total, for
        // example "20/25 (40)" on page 2.
        patrolPlanPages.setText((pagenum*pagesize)+"/" + allRecordsLimited+" (" +allRecords+")");
        // Old rows are dropped before rebuilding; otherwise each one-second tick would append
        // another copy of the page.
        patrolTable.removeAllViews();

        PatrolListItemDAO[] patrols=DbHelper.getPatrolPlanListLimited4weeks(this, pagenum, pagesize);

        // The header row is added only when there are limited records; otherwise a single
        // placeholder row is shown with its date cell hidden.
        if (allRecordsLimited > 0){

            TableRow row;
            TableRow rowItem;
            TextView rowItemTime;
            TextView rowItemDate;

            row = (TableRow) LayoutInflater.from(this).inflate(R.layout.activity_patrolplan_row, null);
            rowItem = row.findViewById(R.id.rowItem);
            rowItemTime=row.findViewById(R.id.rowItemTime);
            rowItemDate=row.findViewById(R.id.rowItemDate);

            rowItemTime.setText("Időpont");
            rowItemDate.setText("Dátum");

            rowItemTime.setTextAppearance(R.style.TableRowHeaderText);
            rowItemDate.setTextAppearance(R.style.TableRowHeaderText);


            patrolTable.addView(row);

            for (int i=0; i<patrols.length; i++){
                row = (TableRow) LayoutInflater.from(this).inflate(R.layout.activity_patrolplan_row, null);
                rowItem = row.findViewById(R.id.rowItem);
                rowItemTime=row.findViewById(R.id.rowItemTime);
                rowItemDate=row.findViewById(R.id.rowItemDate);

                // The patrol id is stored in the view's tag, so the listener reads it back from
                // the clicked view instead of depending on the loop index.
                rowItem.setTag(patrols[i].patrolId);
                rowItem.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(patrolPlanActivity.this, patrolPlanDetailsActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("patrolId", (Integer) v.getTag());
                        intent.putExtras(b); //Put your id to your next Intent
                        startActivity(intent);
                    }
                });

                // Status 0 colours only rows at even indexes, giving stripes; statuses 1 and 2
                // colour every cell of their row in their own solid colour; any other status keeps
                // the layout's default background.
                switch (patrols[i].status){
                    case 0:
                        if ((i%2)==0){
                            rowItemDate.setBackgroundColor(0xFF007D7A);
                            rowItemTime.setBackgroundColor(0xFF007D7A);
                            rowItem.setBackgroundColor(0xFF007D7A);
                        }
                        break;
                    case 1:
                        rowItemDate.setBackgroundColor(0xFFFFB400);
                        rowItemTime.setBackgroundColor(0xFFFFB400);
                        rowItem.setBackgroundColor(0xFFFFB400);
                        break;
                    case 2:
                        rowItemDate.setBackgroundColor(0xFF4F9739);
                        rowItemTime.setBackgroundColor(0xFF4F9739);
                        rowItem.setBackgroundColor(0xFF4F9739);
                        break;
                    default:
                        break;
                }

                // start is in seconds. Casting to long before multiplying by 1000 avoids int
                // overflow, which would otherwise occur for any start above 2,147,483.
                rowItemTime.setText(CustomFormatter.millisToTimeNoSec((long)patrols[i].start*1000));
                rowItemDate.setText(CustomFormatter.millisToDate((long)patrols[i].start*1000));

                patrolTable.addView(row);
            }
        } else {
            TableRow row;
            TextView rowItemTime;
            TextView rowItemDate;

            row = (TableRow) LayoutInflater.from(this).inflate(R.layout.activity_patrolplan_row, null);
            rowItemTime=row.findViewById(R.id.rowItemTime);
            rowItemDate=row.findViewById(R.id.rowItemDate);

            rowItemTime.setText("Nincs őrjárat");
            rowItemDate.setVisibility(View.GONE);

            patrolTable.addView(row);
        }


    }

    public void patrolPrevPageClick(View v){
        if  (pagenum > 0) {
            this.pagenum--;
            redrawPatrolTable(this.pagenum);
        }
    }

    public void patrolNextPageClick(View v){
        // Repeats the bound used to enable the Next button, so a click cannot move past the last
        // page.
        if ((pagenum+1)*pagesize < allRecordsLimited){
            this.pagenum++;
            redrawPatrolTable(this.pagenum);
        }
    }

    /**
     * Turns Wi-Fi off if checkConn reports an active Wi-Fi connection and on otherwise. The header
     * icon is not updated here but by the next redraw tick.
     */
    public void toggleWifi(View v){

        netDetect.checkConn();
        if (netDetect.hasActiveWifiConn){
            wifiManager.setWifiEnabled(false);
        } else {
            wifiManager.setWifiEnabled(true);
        }
        netDetect.checkConn();
    }

    public void BackClickHandler(View v){
        setResult(RESULT_OK);
        finish();
    }

    public void SOSClickHandler(View v){
        Intent intent = new Intent(this, SOSActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticks while the activity is not in the foreground, so no redraws or database
        // reads happen in the background.
        hartBeat.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        hartBeat = new Timer();
        // A zero delay gives an immediate redraw on resume, then one redraw every 1000 ms.
        hartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so it only builds a message and hands it to msgHndlr
                // rather than touching views.
                Message msg = msgHndlr.obtainMessage();
                Bundle b = new Bundle();
                b.putString("from", "hartBeat");
                b.putString("type", "tick");
                msg.setData(b);
                msgHndlr.sendMessage(msg);
            }
        }, 0, 1000);
    }
}
