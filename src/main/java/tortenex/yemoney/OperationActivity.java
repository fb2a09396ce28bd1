package tortenex.yemoney;

import androidx.appcompat.app.AppCompatActivity;

/** Opened from the screens of this project; its own screen is not part of it. */
public class OperationActivity extends AppCompatActivity {
}
