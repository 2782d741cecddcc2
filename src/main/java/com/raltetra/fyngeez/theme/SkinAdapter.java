/*
 * Lists keyboard skins in a RecyclerView, drawing each row's preview, a selection marker and
 * edit/delete buttons, and passes taps on to a SkinActionListener. Previews come from Glide for
 * online and dynamic skins, from the skin itself for external ones, and from a thumbnail file
 * otherwise. Missing thumbnails are requested from PreviewManager, which calls refreshItemLater
 * when they are ready. selectedPosition marks the chosen row and is kept in step by select,
 * findSkinById and deleteSkin.
 */
package com.raltetra.fyngeez.theme;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.resources.ResourceKeys;
import com.raltetra.fyngeez.ui.ResizableKeyboardView;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.ui.SkinManager;
import com.raltetra.fyngeez.utils.MainThreadExecutor;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.List;

public class SkinAdapter extends RecyclerView.Adapter<SkinAdapter.SkinViewHolder> {
  private final SkinActionListener listener;
  /**
   * -1 means no row is selected.
   */
  private int selectedPosition = -1;
  private List<Skin> skins;
  /**
   * Application context from FynGeezApp; Glide is only called while it is non-null.
   */
  private Context context = null;
  private ResizableKeyboardView keyboardView;

  public SkinAdapter(SkinActionListener listener) {
    this.context = FynGeezApp.getInstance();
    this.listener = listener;
    if (!FynGeezApp.skinThumbsDir.exists()) {
      FynGeezApp.skinThumbsDir.mkdir();
    }
  }

  /**
   * Removes the skin's preview, its .skn file if editable, and its background image unless a
   * built-in skin uses the same path, then drops it from the list. Out-of-range positions do
   * nothing.
   */
  private void deleteSkin(int position) {
    Skin skin = null;

    if (skins != null) {
      skin = getSkin(position);
    }

    if (skin != null) {
      File previewFile = skin.previewFile();
      if (previewFile.exists()) {
        previewFile.delete();
      }

      if (skin.isSkinEditable()) {
        File skin_file = new File(FynGeezApp.getInstance().getFilesDir(), "skins" + File.separator + skin.name + ".skn");
        if (skin_file.exists()) skin_file.delete();
      }

      boolean builtIn = false;
      // A skin counts as built-in when any built-in skin shares its background image path, so
      // images still used by built-ins are kept.
      for (Skin builtinSkin : SkinManager.getInstance(FynGeezApp.getInstance()).buildBuiltinSkins()) {
        if (builtinSkin.backgroundImagePath.equals(skin.backgroundImagePath)) {
          builtIn = true;
          break;
        }
      }

      if (!builtIn) {
        // delete only non builtins images

        if (!TextUtils.isEmpty(skin.backgroundImagePath)) {
          File bgImage = new File(FynGeezApp.getInstance().getFilesDir(), "skins" + File.separator + skin.backgroundImagePath);
          if (bgImage.exists()) bgImage.delete();
        }
      }

      // Keeps the marker on the same skin after removal: with row 5 selected, deleting row 2 moves
      // it to 4, deleting row 5 clears it, and deleting row 7 leaves it at 5.
      if (selectedPosition > position) {
        selectedPosition--;
      } else if (selectedPosition == position) {
        selectedPosition = -1;
      }

      deletePreviewFile(skin);

      // The keyboard must not keep pointing at a deleted skin: it falls back to the default.
      android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
      if (skin.gid().equals(prefs.getString("selected_theme", null))) prefs.edit().remove("selected_theme").apply();

      skins.remove(position);
      // notifyItemRemoved lets RecyclerView update just this row instead of redrawing the whole
      // list.
      notifyItemRemoved(position);
    }
  }

  private void notifyEdit(int editPosition) {
    if (listener != null) listener.onEditRequested(editPosition);
  }

  /**
   * Returns null for a null list or any index outside 0..size-1, such as the -1 that
   * getAdapterPosition returns for a detached row.
   */
  public Skin getSkin(int position) {
    Skin skin = null;
    try {
      if (skins != null && position < skins.size() && position >= 0) {
        skin = skins.get(position);
      }
    } catch (ArrayIndexOutOfBoundsException aobe) {
      skin = null;
    }
    return skin;
  }

  /**
   * Moving from row 2 to row 4 redraws both rows so the marker moves; choosing the selected row
   * again only schedules a redraw of that row.
   */
  public void select(int position) {
    if (selectedPosition != position) {
      int last = selectedPosition;
      selectedPosition = position;

      notifyItemChanged(last);
      notifyItemChanged(selectedPosition);
    } else {
      refreshItemLater(null, position);
    }
  }

  /**
   * After this call, context is null. Online, dynamic and generated previews then stop loading,
   * because those bind branches check context first.
   */
  public void release () {
    if (context != null) {
      Glide.get(context).clearMemory();
    }
    context = null;

    if (keyboardView != null) {
      keyboardView.release();
      keyboardView = null;

    }
  }

  /**
   * Thumbnail files are named by the skin's gid inside skinThumbsDir.
   */
  public static void deletePreviewFile(Skin skin) {
    File previewFile = new File(FynGeezApp.skinThumbsDir, skin.gid());

    if (previewFile.exists()) previewFile.delete();
  }

  /**
   * The list is kept by reference, and deleteSkin removes items from it.
   */
  public void setSkins(List<Skin> skins) {
    this.skins = skins;
    notifyDataSetChanged();
  }

  @Override public SkinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater
        .from(parent.getContext())
        .inflate(R.layout.kb_for_theme_pref_adapter, parent, false);
    return new SkinViewHolder(view);
  }

  /**
   * Besides returning the match, this also selects it; with no match nothing is selected. It
   * returns null for a null id, a null list, or no match.
   */
  public Skin findSkinById(String skinId) {
    if (skins == null || skinId == null) return null;
    // Cleared before the search so a miss leaves no selection and a hit always goes through
    // select's redraw branch.
    selectedPosition = -1;

    for (int i = 0; i < skins.size(); i++) {
      Skin skin = getSkin(i);
      if (skin.gid().equals(skinId)) {
        select(i);
        return getSkin(i);
      }
    }

    return null;
  }

  @Override public void onBindViewHolder(SkinViewHolder holder, int position) {
    holder.bind(getSkin(position));
  }

  @Override public int getItemCount() {
    return skins != null ? skins.size() : 0;
  }

  /**
   * Clears images and click listeners so a recycled row keeps no skin-specific state, and cancels
   * any pending Glide load into it.
   */
  @Override public void onViewRecycled(SkinViewHolder holder) {
    holder.iconView.setImageResource(0);

    if (holder.iconView != null) {
      holder.iconView.setBackgroundResource(0);
    }

    if (holder.editButton != null) {
      holder.editButton.setOnClickListener(null);
    }

    if (holder.deleteButton != null) {
      holder.deleteButton.setOnClickListener(null);
    }

    if (holder.deleteButton != null) {
      holder.deleteButton.setOnClickListener(null);
    }

    super.onViewRecycled(holder);

    if (context != null) {
      Glide.with(context).clear(holder.iconView);
    }
  }

  /**
   * Runs notifyItemChanged through MainThreadExecutor rather than directly; PreviewManager calls
   * this when a preview is ready.
   */
  void refreshItemLater(final Skin skin, final int position) {
    MainThreadExecutor.execute(new Runnable() {
      @Override public void run() {
        notifyItemChanged(position);
      }
    });
  }

  class SkinViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView proLabel;
    TextView titleView;
    ImageView iconView;
    View deleteButton;
    View editButton;
    View buttonContainer;
    FloatingActionButton selectedFab;
    public SkinViewHolder(View itemView) {
      super(itemView);
      iconView = itemView.findViewById(R.id.kb_view);
      selectedFab = itemView.findViewById(R.id.selected_fab);
      titleView = itemView.findViewById(R.id.title_tv);
      proLabel = itemView.findViewById(R.id.pro_tv);
      deleteButton = itemView.findViewById(R.id.delete_btn);
      buttonContainer = itemView.findViewById(R.id.buttonContainer);
      editButton = itemView.findViewById(R.id.edit_btn);
    }

    void bind(Skin skin) {
      // A null skin, from a position outside the list, leaves the row as it was.
      if (skin == null) return;

      titleView.setText(skin.name);
      // The marker is compared with the holder's current position, so it follows changes from
      // select and deleteSkin once the row is rebound.
      if (selectedPosition == getAdapterPosition()) {
        selectedFab.show();
      } else {
        selectedFab.hide();
      }

      deleteButton.setOnClickListener(this);
      editButton.setOnClickListener(this);
      iconView.setOnClickListener(this);
      // Tags the icon with the skin's gid, keyed by the icon's own view id.
      iconView.setTag(iconView.getId(), skin.gid());

      if (skin.online) {
        if (context != null) {
          Glide.with(context).load(skin.screenShotUrl).into(iconView);
        }
      } else if (skin.external) {
        iconView.setImageDrawable(skin.getDrawable(ResourceKeys.PREVIEW_IMAGE));
      } else if (skin.isDynamic) {
        if (context != null)
          Glide.with(context)
              .load(skin.dynamicThemeType == 0 ? R.drawable.adaptive_one : R.drawable.adaptive_two)
              .into(iconView);
      } else {
        // build the preview image if it is missing

        if (!skin.previewFile().getAbsoluteFile().exists()) {
          // Only missing thumbnails are requested; the Glide load below still runs with the
          // working placeholder until the row is refreshed.
          PreviewManager.getInstance().requestPreview(skin, skin.previewFile(), getAdapterPosition());
        }

        // skipMemoryCache makes each bind read the file again instead of reusing a bitmap cached
        // for the same path.
        if (context != null)
          Glide.with(context)
            .load(skin.previewFile().getAbsoluteFile())
            .placeholder(R.drawable.ic_action_working)
            .skipMemoryCache(true)
            .dontAnimate()
            .into(iconView);
      }

      if (skin.online) {
        proLabel.setVisibility(View.VISIBLE);
        // Online skins show RATE once installed and Download otherwise.
        proLabel.setText(skin.installed ? "RATE" : " Download ");
        proLabel.setBackgroundResource(skin.installed ? R.color.md_green_400 : R.color.md_orange_600);
      } else {
        proLabel.setVisibility(View.GONE);
      }

      if (skin.skinDeletable) {
        deleteButton.setVisibility(View.VISIBLE);
      } else {
        deleteButton.setVisibility(View.GONE);
      }

      if (skin.skinEditable) {
        editButton.setVisibility(View.VISIBLE);
      } else {
        editButton.setVisibility(View.GONE);
      }

      // The button strip is hidden when neither button is visible.
      if (skin.skinEditable || skin.skinDeletable) {
        buttonContainer.setVisibility(View.VISIBLE);
      }else {
        buttonContainer.setVisibility(View.GONE);
      }
    }

    @Override public void onClick(View view) {
      // Dispatches on the id of the tapped view: the preview, the delete button or the edit
      // button.
      switch (view.getId()) {
        case R.id.kb_view:
          Skin skin = getSkin(getAdapterPosition());
          if (skin == null) return;

          // Skins whose name starts with Adaptive also show an indefinite Snackbar that the CLOSE
          // action dismisses.
          if (skin.name.startsWith("Adaptive")) {
            Snackbar bar = Snackbar.make(view, "Adaptive Theme \u12e8\u12aa\u1266\u122d\u12f1 \u1240\u1208\u121d \u1260\u121a\u1320\u1245\u1219\u1260\u1275 '\u12a0\u1355'/\u1218\u1270\u130d\u1265\u122a\u12eb \u1218\u1230\u1228\u1275 \u12ed\u1240\u12eb\u12ed\u122b\u120d\u1362", Snackbar.LENGTH_INDEFINITE);
            bar.setAction("CLOSE", new View.OnClickListener() {
              @Override public void onClick(View view) {
                // ignore
              }
            });

            bar.show();
          }

          if (listener != null) {
            listener.onSkinSelected(skin);
            // Online skins are reported to the listener but never marked as selected.
            if (!skin.online) select(getAdapterPosition());
          }
          break;
        case R.id.delete_btn:
          deleteSkin(getAdapterPosition());
          break;
        case R.id.edit_btn:
          notifyEdit(getAdapterPosition());
          break;
      }
    }
  }

  /**
   * Implemented by the host; onEditRequested gets the row position and onSkinSelected gets the
   * tapped skin.
   */
  public interface SkinActionListener {
    void onEditRequested(int position);

    void onSkinSelected(Skin skin);
  }
}
