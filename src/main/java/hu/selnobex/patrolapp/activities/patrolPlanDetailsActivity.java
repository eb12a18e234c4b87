/*
 * Shows one patrol's start date and time and a table of its checkpoints with their times, for the
 * patrol id passed in the launching intent's extras. onCreate reads the id, loads the start time
 * and checkpoint list from DbHelper and builds the table once. onResume only refreshes the
 * header's display name and connectivity icon, so the table is not reloaded while the activity
 * lives. The Wi-Fi toggle, back and SOS handlers behave like those in patrolPlanActivity.
 */
package hu.selnobex.patrolapp.activities;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.dao.PatrolDetailsListItemDAO;
import hu.selnobex.patrolapp.database.DbHelper;
import hu.selnobex.patrolapp.network.InternetConnDetect;
import hu.selnobex.patrolapp.tools.CustomFormatter;
import hu.topcop.R;

public class patrolPlanDetailsActivity extends AppCompatActivity {
    private SharedPref sHP;
    private TextView onlineText;
    private TextView objDispName;
    private ImageView onlineIcon;
    private InternetConnDetect netDetect;

    private WifiManager wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrolplandetails);

        sHP = new SharedPref(this);

        onlineIcon=findViewById(R.id.header_online_icon);
        onlineText=findViewById(R.id.header_online_text);

        // Skipped when the layout has no GPS header container.
        FrameLayout gpsHeaderCnt=findViewById(R.id.gpsHeaderCnt);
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

        TextView patrolPlanDetailsDate=findViewById(R.id.patrolPlanDetailsDate);
        TextView patrolPlanDetailsTime=findViewById(R.id.patrolPlanDetailsTime);
        TableLayout patrolDetailsTable = (TableLayout) findViewById(R.id.patrolPlanDetailsTable);


        // -1 remains when there are no extras, and Bundle.getInt returns 0 for a missing key. Both
        // cases fail the patrolId > 0 check and leave the date, time and table empty.
        int patrolId=-1;
        Bundle b=getIntent().getExtras();
        if (b!=null) patrolId= b.getInt("patrolId");

        if (patrolId > 0 ){
            // The start is stored in seconds; widening to long before the multiply keeps the
            // millisecond value from overflowing int.
            long patrolStart=(long)DbHelper.getPatrolStart(this, patrolId)*1000;
            if (patrolPlanDetailsDate!=null) patrolPlanDetailsDate.setText(CustomFormatter.millisToDate(patrolStart));
            if (patrolPlanDetailsTime!=null) patrolPlanDetailsTime.setText(CustomFormatter.millisToTimeNoSec(patrolStart));

            PatrolDetailsListItemDAO[] partolDetailsList=DbHelper.getPatrolPlanDetailsList(this, patrolId);

            TableRow row;
            TableRow rowItem;
            TextView rowCPName;
            TextView rowCPTime;

            // Inflates one row per checkpoint in the order DbHelper returns them; each row's tag
            // holds its pcId, though no listener is attached here.
            for (int i=0; i<partolDetailsList.length; i++){
                row = (TableRow) LayoutInflater.from(this).inflate(R.layout.activity_patrolplandetails_row, null);
                rowItem=row.findViewById(R.id.patrolPlanDetailsRow);
                rowItem.setTag(partolDetailsList[i].pcId);
                rowCPName=row.findViewById(R.id.patrolPlanDetailsRowCPName);
                rowCPName.setText(partolDetailsList[i].checkPointName);
                rowCPTime=row.findViewById(R.id.patrolPlanDetailsRowCPTime);
                rowCPTime.setText(CustomFormatter.millisToTimeNoSec((long)partolDetailsList[i].time*1000));


                // Even indexes get the stripe colour and odd ones keep the layout default, so the
                // rows alternate.
                if ((i % 2)==0){
                    rowCPName.setBackgroundColor(0xFF007D7A);
                    rowCPTime.setBackgroundColor(0xFF007D7A);
                    rowItem.setBackgroundColor(0xFF007D7A);
                }

                // Rows are still inflated and filled when the table view is missing; they are just
                // not added.
                if (patrolDetailsTable!=null) patrolDetailsTable.addView(row);
            }

        }



    }

    /**
     * Turns Wi-Fi off if checkConn reports an active Wi-Fi connection and on otherwise; the header
     * icon is refreshed only in onResume.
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

    public void patrolPlanDetailsClickHandler(View v){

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
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the header on every return to the foreground, since this activity has no timer
        // to update it. This relies on onCreate having already set sHP, netDetect and the header
        // views.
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
    }
}
