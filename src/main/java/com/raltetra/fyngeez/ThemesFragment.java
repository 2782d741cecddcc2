/*
 * Shows a grid of keyboard skins of one type, taken from the fragment arguments, and lets the user
 * pick or edit one. onCreateView binds the views, then onActivityCreated builds the adapter and
 * its selection and edit callbacks and calls loadSkins. loadSkins reads SkinManager off the main
 * thread, then posts the result back to fill the adapter, rebuild the category tabs and filter by
 * the chosen tab. For type 1, refreshOnlineThemes downloads the online theme list to a temp file;
 * onSuccess and onFailure receive the result. The chosen skin's gid is stored in default
 * SharedPreferences under "selected_theme", and the listener and last edited skin are static, so
 * every instance shares them.
 */
package com.raltetra.fyngeez;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.theme.PreviewManager;
import com.raltetra.fyngeez.theme.SkinAdapter;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.ui.SkinManager;
import com.raltetra.fyngeez.utils.BackgroundExecutor;
import com.raltetra.fyngeez.utils.MainThreadExecutor;
import com.raltetra.fyngeez.utils.FileDownloadTask;
import com.raltetra.fyngeez.utils.GeezUiUtils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is its own download listener: onSuccess and onFailure get the result of the
 * FileDownloadTask started in refreshOnlineThemes.
 */
public class ThemesFragment extends Fragment implements FileDownloadTask.DownloadListener
{
	/**
	 * newInstance stores the type under this key. onActivityCreated, onResume and
	 * setUserVisibleHint read it back.
	 */
	private static String ARG_TYPE_KEY = "theme.fragment.arg.type";
	/**
	 * Static, so one listener serves every instance. Both adapter callbacks notify it before their
	 * own handling, even when that handling later returns early.
	 */
	private static SkinAdapter.SkinActionListener skinListener;
	private View emptyView;
	private static Skin selectedSkin;
	/**
	 * Type 0 registers the adapter with PreviewManager. Type 1 gets a RELOAD tab and refreshes
	 * online themes when shown.
	 */
	public int type = 0;
	private SkinAdapter adapter;
	RecyclerView recyclerView;
	LinearLayout categoryContainer;
	private List<Skin> skins;
	private ProgressBar progressBar;
	private ArrayList<Integer> randomColors;
	private ArrayList<String> categories = new ArrayList<>();
	/**
	 * "All" keeps every skin; any other value must match a skin's category exactly. It is kept
	 * across reloads, so a category that vanishes leaves an empty list.
	 */
	private String selectedCategory = "All";
	/**
	 * Fallback gid, used when preferences hold no "selected_theme".
	 */
	private String selectedThemeGid;
	/**
	 * The same list object is cleared, refilled and handed to the adapter on each filterSkins
	 * call.
	 */
	private ArrayList<Skin> filteredSkins = new ArrayList<>();
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private Skin currentSkin;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey(ARG_TYPE_KEY))
			type = getArguments().getInt(ARG_TYPE_KEY);

		// recyclerView must already be bound by onCreateView, or this and the layout manager setup
		// fail.
		final Snackbar snackbar = Snackbar.make(recyclerView.getRootView(), "", Snackbar.LENGTH_LONG);
		final Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
		View v = getLayoutInflater().inflate(R.layout.snack_bar_custom, null);
		layout.setBackgroundResource(R.color.snack);
		layout.addView(v);

		prefs = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
		selectedThemeGid = prefs.getString("selected_theme", Skin.getGid("iLike", FynGeezApp.getInstance().getPackageName()));
		prefsEditor = prefs.edit();

		skins = new ArrayList<>();
		// Local skins are saved by gid(). Online or external skins are saved by externalGid() only
		// when installed, and an online one must also be found by SkinManager.findInstalledSkin.
		// An uninstalled online skin opens the store page for onlinePackageName. An uninstalled
		// external skin does nothing.
		adapter = new SkinAdapter(new SkinAdapter.SkinActionListener()
		{
			@Override
			public void onSkinSelected(Skin skin)
			{
				if (skinListener != null)
				{
					skinListener.onSkinSelected(skin);
				}

				currentSkin = skin;

				if (!currentSkin.online && !currentSkin.external)
				{
					prefsEditor.putString("selected_theme", skin.gid());
					prefsEditor.apply();
				} else
				{
					if (currentSkin.installed)
					{
						Skin s;
						if (currentSkin.online)
							s = SkinManager.getInstance(FynGeezApp.getInstance()).findInstalledSkin(currentSkin);
						else
							s = currentSkin;

						if (s == null)
							return;

						prefsEditor.putString("selected_theme", s.externalGid());
						prefsEditor.apply();
					} else
					{
						if (currentSkin.online)
							GeezUiUtils.openPlayStore(getActivity(), currentSkin.onlinePackageName);
					}
				}
			}

			@Override
			public void onEditRequested(int position)
			{
				if (skinListener != null)
				{
					skinListener.onEditRequested(position);
				}

				// The position is resolved through the adapter, which holds the filtered list. A
				// null result stops before the editor starts.
				selectedSkin = adapter.getSkin(position);

				if (selectedSkin == null)
					return;

				Intent intent = new Intent(getActivity(), ThemeEditor.class);
				// The editor receives the skin's gid under "extra_skin_name".
				intent.putExtra("extra_skin_name", selectedSkin.gid());
				startActivity(intent);
			}
		});

		// The column count comes from an integer resource, so it can differ by screen
		// configuration.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), FynGeezApp.getInstance().getResources().getInteger(R.integer.theme_adapter_column));
		recyclerView.setLayoutManager(gridLayoutManager);
		recyclerView.setAdapter(adapter);

		loadSkins();
		// Only the installed list renders previews; its rows are refreshed when they are ready.
		if (type == 0)
			PreviewManager.getInstance().setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_themes, container, false);
		recyclerView = v.findViewById(R.id.theme_rv);
		categoryContainer = v.findViewById(R.id.catagoryContainer);
		progressBar = v.findViewById(R.id.progressBar);
		emptyView = v.findViewById(R.id.emptyView);
		// Tapping the empty view always forces a download, whatever the type.
		emptyView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				refreshOnlineThemes(true);
			}
		});

		return v;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Each field is nulled here. Work posted later by loadSkins, onSuccess or onFailure checks
		// these fields for null and skips the view updates.
		if (recyclerView != null)
		{
			recyclerView.setAdapter(null);
			recyclerView.destroyDrawingCache();
			recyclerView.getRecycledViewPool().clear();
			recyclerView = null;
		}

		if (adapter != null)
		{
			adapter.release();
			adapter = null;
		}

		if (categoryContainer != null)
		{
			for (int i = 0; i < categoryContainer.getChildCount(); i++)
			{
				View v = categoryContainer.getChildAt(i);
				v.setBackgroundResource(0);
				v.setOnClickListener(null);
			}

			categoryContainer.removeAllViews();
			categoryContainer.destroyDrawingCache();
			categoryContainer = null;
		}

		emptyView = null;
		prefsEditor = null;
		progressBar = null;
		prefs = null;

		// The adapter is unregistered for every type, even though only type 0 registered it.
		PreviewManager.getInstance().setAdapter(null);

		SkinManager.getInstance(FynGeezApp.getInstance()).clearExternalResources();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Skins are reloaded on each resume, so the list is rebuilt from SkinManager whenever the
		// fragment comes back to the foreground.
		if (getArguments() != null && getArguments().containsKey(ARG_TYPE_KEY))
			type = getArguments().getInt(ARG_TYPE_KEY);
		loadSkins();

		prefs = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
		selectedThemeGid = prefs.getString("selected_theme", Skin.getGid("iLike", getActivity().getPackageName()));
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// getInt returns 0 for a missing key, so without arguments nothing refreshes. The refresh
		// here is not forced, so it respects the 10-hour check.
		if (isVisibleToUser && getArguments() != null && getArguments().getInt(ARG_TYPE_KEY) == 1)
		{
			refreshOnlineThemes(false);
		}
	}

	private void buildCategoryTabs()
	{
		// Null before onCreateView and after onDestroy, which covers a loadSkins result that
		// arrives late.
		if (categoryContainer == null)
		{
			return;
		}

		// Categories are kept unique in the order they first appear.
		categories.clear();

		if (skins != null)
			for (int i = 0; i < skins.size(); i++)
				if (!categories.contains(skins.get(i).category))
					categories.add(skins.get(i).category);

		// "All" is added only for two or more categories. For example [Dark, Light] becomes [All,
		// Dark, Light], while a single category gets no "All" tab.
		if (categories.size() > 1)
			categories.add(0, "All");

		// The RELOAD tab of the previous build is replaced below.
		if (type == 1 && categoryContainer.getChildCount() > 0)
			categoryContainer.removeViewAt(0);
		// This count is taken after the old RELOAD tab is removed, so it counts only category tabs
		// from the last build, which are reused by index.
		int childCount = categoryContainer.getChildCount();
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Every child, RELOAD included, is deselected, then the tapped tab's text becomes
				// the category filter.
				for (int i = 0; i < categoryContainer.getChildCount(); i++)
				{
					View bt = categoryContainer.getChildAt(i);
					bt.setSelected(false);
				}

				v.setSelected(true);
				selectedCategory = ((TextView) v).getText().toString();
				filterSkins();
			}
		};

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.rightMargin = GeezUiUtils.dpToPx(4f, FynGeezApp.getInstance().getResources());
		params.leftMargin = GeezUiUtils.dpToPx(4f, FynGeezApp.getInstance().getResources());
		shuffleColors();

		for (int i = 0; i < categories.size(); i++)
		{
			TextView t;
			// Old tabs are reused by index and new ones are appended. With 3 old tabs and 5
			// categories, indices 0-2 are reused and 3-4 are created.
			if (childCount > 0 && i < childCount)
				t = (TextView) categoryContainer.getChildAt(i);
			else
			{
				t = new TextView(FynGeezApp.getInstance());
				t.setSingleLine();
				t.setAllCaps(true);
				categoryContainer.addView(t, params);
			}

			t.setVisibility(View.VISIBLE);
			t.setClickable(true);
			t.setTextColor(Color.BLACK);
			// setBackground exists from API 16. Older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				t.setBackground(GeezUiUtils.createStateDrawable(Color.WHITE, false, FynGeezApp.getInstance(), 4, 10, 11 * getResources().getDisplayMetrics().densityDpi));
			else
				t.setBackgroundDrawable(GeezUiUtils.createStateDrawable(Color.WHITE, false, FynGeezApp.getInstance(), 4, 10, 11 * getResources().getDisplayMetrics().densityDpi));

			t.setOnClickListener(clickListener);
			t.setText(categories.get(i));
		}

		// Extra old tabs are hidden and lose their listener rather than being removed. With 5 old
		// tabs and 3 categories, indices 3 and 4 go GONE.
		if (childCount > categories.size())
		{
			for (int i = 0; i < (childCount - categories.size()); i++)
			{
				categoryContainer.getChildAt(categories.size() + i).setVisibility(View.GONE);
				categoryContainer.getChildAt(categories.size() + i).setOnClickListener(null);
			}
		}

		// Inserted at position 0. Tapping it forces a new download.
		if (type == 1)
		{
			// Add a refresh tab:
			TextView t = new TextView(FynGeezApp.getInstance());
			t.setSingleLine();
			t.setAllCaps(true);
			categoryContainer.addView(t, 0, params);
			t.setClickable(true);
			t.setTextColor(Color.BLACK);
			t.setText("RELOAD");
			t.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					refreshOnlineThemes(true);
				}
			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				t.setBackground(GeezUiUtils.createStateDrawable(Color.YELLOW, false, FynGeezApp.getInstance(), 4, 10, 34));
			else
				t.setBackgroundDrawable(GeezUiUtils.createStateDrawable(Color.YELLOW, false, FynGeezApp.getInstance(), 4, 10, 34));
		}
	}

	private void loadSkins()
	{
		// SkinManager is read through BackgroundExecutor. Fields, the adapter and views are then
		// updated in a second runnable sent through MainThreadExecutor.
		BackgroundExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// type is read when the task runs, not when it is queued.
				final List<Skin> loaded = SkinManager.getInstance(getActivity()).getSkins(type);

				MainThreadExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						// The adapter gets the full list first; filterSkins then replaces it with
						// the filtered rows.
						skins = loaded;
						if (adapter != null)
						{
							adapter.setSkins(loaded);
						}

						buildCategoryTabs();
						filterSkins();
						if (emptyView != null)
							emptyView.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	/**
	 * Requires skins to be set. Both callers run only after loadSkins has assigned it.
	 */
	private void filterSkins()
	{
		filteredSkins.clear();
		if ("All".equals(selectedCategory))
		{
			filteredSkins.addAll(skins);
		} else
		{
			for (int i = 0; i < skins.size(); i++)
			{
				if (skins.get(i).category.equals(selectedCategory))
					filteredSkins.add(skins.get(i));
			}
		}

		// Preferences are read fresh rather than through the prefs field, which onDestroy sets to
		// null. currentSkin is null when the selected theme is not among the shown rows.
		if (adapter != null)
		{
			adapter.setSkins(filteredSkins);
			// The selected theme is looked up among the rows shown.
			currentSkin = adapter.findSkinById(PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance()).getString("selected_theme", selectedThemeGid));
		}

		// The empty view appears when no adapter remains or no rows match.
		if (adapter == null || adapter.getItemCount() == 0)
		{
			if (emptyView != null)
				emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns a new instance of this fragment for the given theme type.
	 */
	public static ThemesFragment newInstance(int type)
	{
		// The type travels in the arguments Bundle, which the framework keeps when it recreates
		// the fragment.
		ThemesFragment fragment = new ThemesFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE_KEY, type);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Resolves the colour through the application context, so it works without an attached
	 * fragment.
	 */
	public static int getColor(int id)
	{
		return ContextCompat.getColor(FynGeezApp.getInstance(), id);
	}

	/**
	 * Replaces the listener for all instances; null clears it.
	 */
	public static void setSkinListener(SkinAdapter.SkinActionListener listener)
	{
		skinListener = listener;
	}

	@SuppressLint("StaticFieldLeak")
	private void refreshOnlineThemes(boolean forceDownloadOfFile)
	{
		// With no stored check the value is 0, so the elapsed time equals the current time and a
		// download starts.
		long lastCheck = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance()).getLong("last_online_theme_check", 0);
		// Download again when forced, after 10 hours, or when no local copy exists
		if (forceDownloadOfFile || ((System.currentTimeMillis() - lastCheck) >= 36000000L) || !SkinManager.getInstance(FynGeezApp.getInstance()).onlineSkinsFile.exists())
		{
			// The download targets a temp file, so the live file changes only after onSuccess
			// checks its length.
			FileDownloadTask task = new FileDownloadTask(GeezUiUtils.siteUrl + "/fg_third_party_theme.xml", GeezUiUtils.siteUrl + "/uc?export=download&id=YOUR_FILE_ID", SkinManager.onlineSkinsTempFile, this)
			{
				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					// Progress shows and the empty view hides before the download begins.
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
					if (emptyView != null)
						emptyView.setVisibility(View.GONE);
				}
			};
			// The cached file is fresh enough, so the list is reloaded from it without a download.
			task.execute();
		} else
			loadSkins();
	}

	@Override
	public void onSuccess(File f)
	{
		// An empty download leaves the cached file alone. It and a failed copy are reported as a
		// failure, and the last check time stays as it was.
		if (f.length() > 0)
		{
			try
			{
				// The reload comes after the copy, so SkinManager reads the new file.
				GeezUiUtils.copyFile(f, SkinManager.onlineSkinsFile);
				loadSkins();
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);

				// The check time is saved only after a successful copy, so a failed refresh is
				// retried on the next visit.
				SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance()).edit();
				e.putLong("last_online_theme_check", System.currentTimeMillis());
				e.apply();
			} catch (IOException e)
			{
				e.printStackTrace();
				// Local failures are reported with status 0, the same as an empty download.
				onFailure(0);
			}
		} else
			onFailure(0);
	}

	@Override
	public void onFailure(int statusCode)
	{
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
		// The empty view appears only when no rows are loaded, so a failed refresh keeps the
		// earlier list visible.
		if (adapter != null && adapter.getItemCount() == 0)
		{
			if (emptyView != null)
				emptyView.setVisibility(View.VISIBLE);
		}

		Toast.makeText(FynGeezApp.getInstance(), "Error downloading online information", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Refills the same 16 colours on each call and shuffles them into a new random order.
	 */
	public void shuffleColors()
	{
		if (randomColors == null)
		{
			randomColors = new ArrayList<>();
		} else
		{
			randomColors.clear();
		}

		randomColors.add(getColor(R.color.red_800));
		randomColors.add(getColor(R.color.md_orange_800));
		randomColors.add(getColor(R.color.md_lime_700));
		randomColors.add(getColor(R.color.md_amber_800));
		randomColors.add(getColor(R.color.md_green_500));
		randomColors.add(getColor(R.color.md_light_blue_800));
		randomColors.add(getColor(R.color.md_blue_700));
		randomColors.add(getColor(R.color.md_pink_800));
		randomColors.add(getColor(R.color.md_green_700));
		randomColors.add(getColor(R.color.red_500));
		randomColors.add(getColor(R.color.md_green_800));
		randomColors.add(getColor(R.color.md_blue_800));
		randomColors.add(getColor(R.color.md_cyan_700));
		randomColors.add(getColor(R.color.md_deep_orange_600));
		randomColors.add(getColor(R.color.md_indigo_800));
		randomColors.add(getColor(R.color.md_indigo_500));
		Collections.shuffle(randomColors);
	}
}
