package co.garlador.example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import co.garlador.garlador.Event;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.Share;
import co.garlador.garlador.ShareConfig;

public class MainActivity extends Activity {
  /**
   * The app token. It encodes
   * {"appIdentifier":"example","secret":{"id":"example-client","secret":"example-secret"}}
   */
  private static final String APP_TOKEN =
      "q1ZCkVCyUkqtSMwtyElV0lGCqAKpAamESegm52QClSPJw2WgArW1AA==";

  private TextView status;
  private Button share;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    status = findViewById(R.id.status);
    share = findViewById(R.id.share);

    Garlador.start(getApplicationContext(), APP_TOKEN, events -> {
      for (Event event : events) {
        show("Event " + event.type + " " + event.getUrl());
      }
    });
    // Share links carry the user id that the API hands out at start, so sharing waits for it.
    Garlador.setOnUserIdReceivedListener(userId -> runOnUiThread(() -> {
      show("User id " + userId);
      share.setEnabled(true);
    }));
    Garlador.handleDeepLink(getIntent().getData());
    Garlador.startRecording(findViewById(android.R.id.content));

    share.setOnClickListener(view -> {
      Garlador.stopRecording();
      Garlador.share(new ShareConfig().share(new Share(Uri.parse("/level/3"))));
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Garlador.handleDeepLink(intent.getData());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Also when coming back from the share sheet: the shares sent so far, with their state.
    Garlador.getShares(shares -> {
      for (Share sent : shares) {
        show("Share " + sent.getReferralCode() + " " + sent.getUrl() + " " + sent.getState());
      }
    });
  }

  /** Adds a line on screen; the SDK calls back on its own threads. */
  private void show(String line) {
    runOnUiThread(() -> status.append(line + "\n"));
  }
}
