/*
 * Shows the saved Trip rows from ActiveAndroid, highest Id first, in a RecyclerView, where each
 * trip can be opened, renamed, or deleted by swiping left. onCreate loads the rows once into
 * arrData. The adapter reads that list for binding and counting, and the swipe callback and rename
 * dialog change it in place and then notify the adapter, so the list and the notifications must
 * stay in step. updateEmptyView toggles the empty-state label after loading and after each
 * deletion. Creating the screen and pressing back both send the SHOW_AD local broadcast.
 */
package com.cyvevia.speedometertm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.cyvevia.speedometertm.models.Trip;
import com.cyvevia.speedometertm.utils.AppManager;
import com.cyvevia.speedometertm.utils.CustomTypefaceSpan;
import com.cyvevia.speedometertm.utils.Typefaces;
import com.cyvevia.speedometertm.utils.UnitConverter;

import java.util.List;
import java.util.Locale;

public class LibraryActivity extends AppCompatActivity {
    /**
     * Single in-memory copy of the trips, shared by the adapter, the swipe callback and
     * updateEmptyView; it is loaded once in onCreate and not reloaded from the database
     * afterwards.
     */
    private List<Trip> arrData;
    /**
     * Both paints are reused by onChildDraw on every frame of a swipe rather than allocated in
     * each draw call.
     */
    private Paint backgroundPaint = new Paint();
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        // Sends the SHOW_AD action through LocalBroadcastManager, so only receivers registered in
        // this app's process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        findViewById(R.id.btnBack).setOnClickListener(view -> onBackPressed());
        // Orders by Id descending, so the row with the largest Id is at position 0.
        arrData = new Select().from(Trip.class).orderBy("Id DESC").execute();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new LibraryAdapter());
        // The swipe handler needs the adapter already set, because onSwiped calls
        // recyclerView.getAdapter().
        initSwipe(recyclerView);
        updateEmptyView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed runs first, so the broadcast is sent while the activity is already
        // finishing.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    /**
     * Called once after the initial load and again after every swipe deletion, so the label tracks
     * arrData's current size.
     */
    private void updateEmptyView() {
        if (arrData.size() == 0) {
            findViewById(R.id.libraryEmptyTextView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.libraryEmptyTextView).setVisibility(View.GONE);
        }
    }

    private void initSwipe(RecyclerView recyclerView) {
        // Drag directions are 0, so reordering is disabled; only a left swipe is enabled.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                        // The position is read from the holder at swipe time, so it reflects any
                        // earlier removals.
                        int position = viewHolder.getAdapterPosition();
                        if (swipeDir == ItemTouchHelper.LEFT) {
                            // The database row is deleted through the Trip object before that
                            // object is dropped from the list. notifyItemRemoved then animates
                            // just that row out without rebinding the others.
                            arrData.get(position).delete();
                            arrData.remove(position);
                            recyclerView.getAdapter().notifyItemRemoved(position);
                            updateEmptyView();
                        }
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                            View itemView = viewHolder.itemView;
                            float height = itemView.getBottom() - itemView.getTop();
                            float textSize = AppManager.getInstance().spToPx(18);
                            // A left swipe gives a negative dX. For example, with dX = -200 the
                            // red rectangle spans from right-200 to the right edge, so it grows as
                            // the row slides away.
                            if (dX < 0) {
                                backgroundPaint.setColor(Color.parseColor("#ff3b30"));
                                textPaint.setColor(Color.parseColor("#ffffff"));
                                textPaint.setTextSize(AppManager.getInstance().spToPx(18));
                                RectF swipeBackground = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                                c.drawRect(swipeBackground, backgroundPaint);
                                // The text starts 160dp left of the row's right edge. Its baseline
                                // is half a text height below the vertical middle, which roughly
                                // centers 18sp text in the row.
                                c.drawText("Swipe to delete", itemView.getRight() - AppManager.getInstance().pxFromDp(160), itemView.getTop() + height / 2.0f + textSize / 2.0f, textPaint);
                            }
                        }
                        // The super call must still run, because it applies the dX translation
                        // that actually moves the row.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

    }

    public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library, parent, false);
            return new RegularViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Every holder is created as RegularViewHolder, so this cast cannot fail.
            final RegularViewHolder holder = (RegularViewHolder) viewHolder;
            final Trip trip = arrData.get(position);
            holder.txtName.setText(trip.name);
            SpannableString spannableString;
            if (AppManager.getInstance().isMetric) {
                double meterToKm = UnitConverter.meterToKm(trip.distanceInMeters);
                // Locale.US keeps a period as the decimal separator. A value of 3.5 becomes
                // "3.50km", and the spans then shrink and restyle only the last two characters,
                // the unit.
                spannableString = new SpannableString(String.format(Locale.US, "%.2f%s", meterToKm, "km"));
                spannableString.setSpan(new RelativeSizeSpan(0.875f), spannableString.length() - 2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getContext(), getString(R.string.font_arial))), spannableString.length() - 2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtDistance.setText(spannableString);
            } else {
                double meterToMiles = UnitConverter.meterToMiles(trip.distanceInMeters);
                // Same layout as the metric branch, except the unit "mil" is three characters
                // long, so the spans cover the last three characters.
                spannableString = new SpannableString(String.format(Locale.US, "%.2f%s", meterToMiles, "mil"));
                spannableString.setSpan(new RelativeSizeSpan(0.875f), spannableString.length() - 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getContext(), getString(R.string.font_arial))), spannableString.length() - 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.txtDistance.setText(spannableString);
            }

            // timeElapsed must hold at least two colon-separated parts, or indexing [1] throws.
            String[] hoursMinutes = trip.timeElapsed.split(":");
            spannableString = new SpannableString(String.format(Locale.US, "%sh %smin", hoursMinutes[0], hoursMinutes[1]));
            // The fixed offsets assume two-digit hours and minutes. For "01:05…" the text is "01h
            // 05min": index 2 is "h" and 6 to 9 is "min", so only the unit letters are shrunk to
            // 75% and switched to Arial.
            spannableString.setSpan(new RelativeSizeSpan(0.75f), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getContext(), getString(R.string.font_arial))), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(0.75f), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getContext(), getString(R.string.font_arial))), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.txtTime.setText(spannableString);
            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The trip is looked up through getAdapterPosition at click time, not the
                    // bound position. A swipe removal elsewhere shifts positions without rebinding
                    // this row.
                    final Trip t = arrData.get(holder.getAdapterPosition());
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(LibraryActivity.this);
                    final EditText edittext = new EditText(LibraryActivity.this);
                    edittext.setText(t.name);
                    alertDialog.setMessage("Edit Name");
                    alertDialog.setView(edittext);
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The new name is saved to the database and the whole list is
                            // refreshed. An empty entry is accepted as is.
                            t.name = edittext.getText().toString();
                            t.save();
                            notifyDataSetChanged();
                        }
                    });
                    alertDialog.setNegativeButton("Cancel", null);
                    // Not cancelable, so the dialog closes only through OK or Cancel.
                    alertDialog.setCancelable(false);
                    alertDialog.show();

                    // Simulate a tap so the field gets focus, then move the cursor to the end
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                            edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                            // t.name is still the unchanged name here, so the cursor lands at the
                            // end of the prefilled text.
                            edittext.setSelection(t.name.length());
                        }
                    }, 200);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Trip t = arrData.get(holder.getAdapterPosition());
                    Intent intent = new Intent(LibraryActivity.this, LibItemDetailActivity.class);
                    // The detail screen receives only the trip's database id under the "id" key,
                    // not the Trip object.
                    intent.putExtra("id", t.getId());
                    LibraryActivity.this.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Item count comes straight from arrData, so any removal from the list must be
            // followed by a matching notify call.
            return arrData.size();
        }

        /**
         * Caches the four child views looked up once per inflated row, so binding does no
         * findViewById calls.
         */
        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView btnEdit;
            TextView txtName, txtDistance, txtTime;

            RegularViewHolder(View itemView) {
                super(itemView);
                btnEdit = itemView.findViewById(R.id.btnEdit);
                txtName = itemView.findViewById(R.id.txtName);
                txtDistance = itemView.findViewById(R.id.txtDistance);
                txtTime = itemView.findViewById(R.id.txtTime);
            }
        }

        /**
         * Gives the adapter the activity as its Context for Typefaces.get when styling distance
         * and time units.
         */
        public Context getContext() {
            return LibraryActivity.this;
        }
    }
}
