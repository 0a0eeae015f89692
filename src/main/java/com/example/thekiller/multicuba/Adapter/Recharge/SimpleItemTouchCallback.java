/*
 * Handles swipes on rows of a RecyclerView whose adapter is a RechargeAdapter. While a row slides,
 * onChildDraw paints a red strip with a white delete icon in the space it uncovers. When the swipe
 * completes, onSwiped deletes the row only if its status is "Created". If the delete is refused or
 * fails, notifyItemChanged rebinds the row so it slides back, and an error dialog says why.
 * Drawables are built on the first draw call, and dragging is turned off.
 */
package com.example.thekiller.multicuba.Adapter.Recharge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Util.ErrorUtil;
import com.example.thekiller.multicuba.Util.NotifyUtil;

import java.sql.SQLException;

public class SimpleItemTouchCallback extends ItemTouchHelper.SimpleCallback{
    private Context context;
    private RecyclerView mRecyclerView;
    private boolean initiated;

    private int xMarkMargin;

    private Drawable background;
    private Drawable xMark;

    public SimpleItemTouchCallback(Context context, RecyclerView mRecyclerView, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        this.context = context;
        this.mRecyclerView = mRecyclerView;
    }

    private void init(){
        background = new ColorDrawable(Color.RED);
        xMark = ContextCompat.getDrawable(context, R.drawable.ic_delete_black_24dp);
        xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        xMarkMargin = (int) context.getResources().getDimension(R.dimen.ic_clear_margin);
        initiated = true;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returning false means a drag never reorders rows.
        return false;
    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Defers to the swipe directions given to the constructor.
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The cast assumes the RecyclerView holds a RechargeAdapter; the swipe direction is not
        // consulted.
        int position = viewHolder.getAdapterPosition();
        RechargeAdapter adapter = (RechargeAdapter) mRecyclerView.getAdapter();

        // only recharges that are still in the "Created" state may be deleted
        if (adapter.getItem(position).getStatus().equals("Created"))
            try {
                adapter.removeItem(position);
            } catch (SQLException e) {
                // The row stays in the list and the database, so it is brought back into place.
                adapter.notifyItemChanged(position);
                NotifyUtil.showAlertDialog(context, "Error", ErrorUtil.getMessage(e), NotifyUtil.DIALOG_TYPE_ERROR);
            }
        else {
            // Without this rebind, the swiped row would stay drawn off screen even though it is
            // still in the list.
            adapter.notifyItemChanged(position);
            NotifyUtil.showAlertDialog(context,
                    "Error",
                    context.getString(R.string.delete_not_allowed),
                    NotifyUtil.DIALOG_TYPE_ERROR);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        // Draws nothing for a row that no longer has an adapter position.
        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;

        if (!initiated) {
            init();
        }

        // dX is negative on a leftward swipe: a row ending at 1080 with dX -120 gets red from 960
        // to 1080.
        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);

        int itemHeight = itemView.getBottom() - itemView.getTop();
        int intrinsicWidth = xMark.getIntrinsicWidth();
        int intrinsicHeight = xMark.getIntrinsicHeight();

        int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
        int xMarkRight = itemView.getRight() - xMarkMargin;
        // Centres the icon vertically: a row 96 high with a 24 high icon puts its top 36 below the
        // row top. Horizontally it stays fixed at xMarkMargin in from the right edge, whatever dX
        // is.
        int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight)/2;
        int xMarkBottom = xMarkTop + intrinsicHeight;
        xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

        xMark.draw(c);

        // super moves the row by dX, and the row is then drawn over the strip.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
