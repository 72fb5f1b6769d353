/*
 * Binds a list of FileHolder entries to RecyclerView rows. Each row shows a checkbox in selection
 * mode, a folder or file-type icon, the name, the date and size, and an optional menu button; when
 * an image loader is set, image files get a thumbnail through Glide. Row clicks, long clicks and
 * menu clicks are passed with the row's current adapter position to the listeners stored in the
 * public fields. Keyboard focus survives rebinds: each row's focus listener records
 * focusedPosition, and setSelectionMode and updateItems copy a position into selectedPosition.
 * onViewAttachedToWindow then focuses the row at that position once and clears it.
 */
package dsfile.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.MimeTypeRegistry;
import app.model.FileHolder;
import app.storage.ApiClient;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import com.brisazo.dsfile.DSfileApplication;
import com.brisazo.dsfile.R;

import java.util.ArrayList;

// ファイルリストアダプター
public class FileListAdapter extends RecyclerView.Adapter {
    /**
     * Used for resources, strings, type icons and the date and size formatting in
     * onBindViewHolder.
     */
    public final Context context;

    // ファイルリスト
    public final ArrayList<FileHolder> items = new ArrayList<>();

    // 選択モード
    public boolean selectionMode;
    // メニュー有効状態
    public boolean menuEnabled;
    // 選択されたインデックス
    public int selectedPosition;
    // フォーカスがあるインデックス
    public int focusedPosition;
    // MIMEタイプ判定・アイコン取得
    public MimeTypeRegistry mimeTypeRegistry;

    // 画像ローダー
    public RequestManager imageLoader;

    // インターフェースメニュークリックリスナー
    public interface MenuClickListener {
        void onMenuClick(View view, int position);
    }

    // インターフェースクリックリスナー
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // インターフェース長押しリスナー
    public interface ItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    // インターフェースリスナー
    public MenuClickListener menuClickListener;
    /**
     * Both listeners are optional; while one is null the matching event is ignored.
     */
    public ItemClickListener itemClickListener;
    public ItemLongClickListener itemLongClickListener;

    /**
     * The menu button is enabled by default. The files are copied into items, so later changes to
     * the caller's list show only after updateItems. selectedPosition starts at 0 so the first row
     * takes focus when it is attached, and focusedPosition stays NO_POSITION until some row gains
     * focus. mimeTypeRegistry is read once from the application's static field, so that must be
     * set before any adapter is built.
     */
    public FileListAdapter(Context context, ArrayList<FileHolder> files) {
        this.context = context;
        this.selectionMode = false;
        this.menuEnabled = true;

        items.clear();
        items.addAll(files);
        mimeTypeRegistry = DSfileApplication.mimeTypes;

        this.selectedPosition = 0;
        this.focusedPosition = RecyclerView.NO_POSITION;
    }

    /**
     * Same setup as the other constructor, except that isMenu decides whether rows show the menu
     * button.
     */
    public FileListAdapter(Context context, ArrayList<FileHolder> files, boolean isMenu) {
        this.context = context;
        this.selectionMode = false;
        this.menuEnabled = isMenu;

        items.clear();
        items.addAll(files);
        mimeTypeRegistry = DSfileApplication.mimeTypes;

        this.selectedPosition = 0;
        this.focusedPosition = RecyclerView.NO_POSITION;
    }

    // ビューホルダー
    public class FileViewHolder extends RecyclerView.ViewHolder {
        /**
         * The views are looked up once per holder in the constructor; onBindViewHolder only
         * changes their content.
         */
        public final CheckBox checkBox;
        public final ImageView icon;
        public final TextView nameView;
        public final TextView dateView;
        public final TextView sizeView;
        public final ImageView menuButton;

        // コンストラクタ
        public FileViewHolder(View itemView) {
            // Holders are reused for different positions, so every listener below asks
            // getAdapterPosition at event time instead of keeping a position. That call can return
            // NO_POSITION while the adapter's data is being changed, and listeners may receive it.
            super(itemView);

            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // フォーカス変更
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus records this row, so setSelectionMode can restore focus to it
                    // after the rebind.
                    if (hasFocus) {
                        outerAdapter().focusedPosition = getAdapterPosition();
                    } else {
                        // On losing focus, the field is cleared only if it still names this row,
                        // so a position already recorded by the newly focused row is not wiped.
                        if (outerAdapter().focusedPosition == getAdapterPosition()) {
                            focusedPosition = RecyclerView.NO_POSITION;
                        }
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                // クリック
                @Override
                public void onClick(View v) {
                    FileListAdapter outer = outerAdapter();
                    outer.selectedPosition = 0;
                    if (outer.itemClickListener != null) {
                        outer.itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                // 長押し
                @Override
                public boolean onLongClick(View v) {
                    FileListAdapter outer = outerAdapter();
                    if (outer.itemLongClickListener != null) {
                        // The listener's result is returned as is, so it decides whether the long
                        // press is consumed; with no listener the press is left unconsumed.
                        return outer.itemLongClickListener.onItemLongClick(v, getAdapterPosition());
                    }
                    return false;
                }
            });

            checkBox = itemView.findViewById(R.id.checkbox);
            icon = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.filename);
            dateView = itemView.findViewById(R.id.filedate);
            sizeView = itemView.findViewById(R.id.filesize);
            menuButton = itemView.findViewById(R.id.menu);
            // The menu button has its own click listener, so a tap on it goes to menuClickListener
            // rather than to the row's click listener.
            menuButton.setOnClickListener(new View.OnClickListener() {
                // クリック
                @Override
                public void onClick(View v) {
                    FileListAdapter outer = outerAdapter();
                    if (outer.menuClickListener != null) {
                        outer.menuClickListener.onMenuClick(v, getAdapterPosition());
                    }
                }
            });
        }

        // 外側アダプタ
        private FileListAdapter outerAdapter() {
            return FileListAdapter.this;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        // Rows can be focused by keyboard or D-pad, but not by touch, so a tap fires the click at
        // once instead of first moving focus.
        view.setFocusableInTouchMode(false);
        view.setFocusable(true);
        view.setClickable(true);
        view.setLongClickable(true);
        return (new FileViewHolder(view));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FileViewHolder fileViewHolder = (FileViewHolder) viewHolder;

        // Used to convert the dp row heights below into pixels.
        float density = context.getResources().getDisplayMetrics().density;
        FileHolder file = items.get(position);

        // 選択ボックス
        if (selectionMode) {
            fileViewHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            fileViewHolder.checkBox.setVisibility(View.GONE);
        }
        // The checked state is set even while the box is hidden, so turning on selection mode
        // shows each row's stored state.
        boolean checked = items.get(position).checked;
        fileViewHolder.checkBox.setChecked(checked);
        fileViewHolder.checkBox.setContentDescription(
                getString(R.string.select_desc) + file.fileName);

        // ファイル/フォルダ
        if (file.directory) {
            // フォルダ
            fileViewHolder.icon.setImageResource(R.drawable.icon_folder);
            fileViewHolder.icon.setContentDescription(getString(R.string.icon_desc) + "folder");
            fileViewHolder.nameView.setText(file.fileName);
            fileViewHolder.nameView.setContentDescription(
                    getString(R.string.name_desc) + file.fileName);
            ViewGroup.LayoutParams params = fileViewHolder.nameView.getLayoutParams();
            // Folder names get a 70 dp tall name view; adding 0.5 before the int cast rounds to
            // the nearest pixel. At density 2.0, 70 × 2.0 + 0.5 = 140.5, which becomes 140 px.
            params.height = (int) ((70 * density) + 0.5f);
            fileViewHolder.nameView.setLayoutParams(params);
            // Folders have no date or size; a reused holder would keep the last file's.
            fileViewHolder.dateView.setText("");
            fileViewHolder.dateView.setContentDescription(null);
            fileViewHolder.sizeView.setText("");
            fileViewHolder.sizeView.setContentDescription(null);
        } else {
            // ファイル
            // アイコン
            String fileName = file.fileName;
            // The type is chosen from the file name alone, and the result feeds both the icon
            // choice and the icon's content description.
            String mimeType = mimeTypeRegistry.getMimeType(fileName);
            // 画像
            if (imageLoader != null && mimeType.startsWith("image/")) {
                RequestBuilder<Drawable> request;
                // A file with a local File loads directly; otherwise Glide fetches the URL that
                // ApiClient builds for the entry.
                if (file.file != null) {
                    request = imageLoader.load(file.file);
                } else {
                    String pathName = ApiClient.buildDownloadUrl(file);
                    request = imageLoader.load(pathName);
                }
                // The type icon is the placeholder while loading and the fallback if the load
                // fails, so the row never stays blank.
                request.placeholder(mimeTypeRegistry.getIcon(context, mimeType))
                        .error(mimeTypeRegistry.getIcon(context, mimeType))
                        .into(fileViewHolder.icon);
            } else {
                // Non-image files, and every file when no imageLoader is set, get the type icon
                // directly.
                fileViewHolder.icon.setImageDrawable(mimeTypeRegistry.getIcon(context, mimeType));
            }
            fileViewHolder.icon.setContentDescription(
                    getString(R.string.icon_desc) + mimeType);
            fileViewHolder.nameView.setText(fileName);
            fileViewHolder.nameView.setContentDescription(
                    getString(R.string.name_desc) + fileName);
            ViewGroup.LayoutParams params = fileViewHolder.nameView.getLayoutParams();
            // File rows use a shorter 45 dp name view to leave room for date and size. At density
            // 1.5, 45 × 1.5 + 0.5 = 68.0, which becomes 68 px.
            params.height = (int) ((45 * density) + 0.5f);
            fileViewHolder.nameView.setLayoutParams(params);
            // lastModified is formatted with date, year and time in the device's locale; the same
            // text goes into the content description.
            fileViewHolder.dateView.setText(
                    DateUtils.formatDateTime(context, file.lastModified,
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                                    | DateUtils.FORMAT_SHOW_DATE));
            fileViewHolder.dateView.setContentDescription(
                    getString(R.string.date_desc) +
                            DateUtils.formatDateTime(context, file.lastModified,
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                                            | DateUtils.FORMAT_SHOW_DATE));
            // The byte count is shown in a readable unit chosen by the platform formatter.
            fileViewHolder.sizeView.setText(Formatter.formatFileSize(context, file.fileSize));
            fileViewHolder.sizeView.setContentDescription(
                    getString(R.string.size_desc) +
                            Formatter.formatFileSize(context, file.fileSize));
        }

        // メニュー
        if (menuEnabled && !selectionMode) {
            // In selection mode the menu is hidden even when menuEnabled is set, so the checkbox
            // is the only control on the row.
            fileViewHolder.menuButton.setVisibility(View.VISIBLE);
        } else {
            fileViewHolder.menuButton.setVisibility(View.GONE);
        }
        fileViewHolder.menuButton.setContentDescription(
                getString(R.string.menu_desc) + file.fileName);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        FileViewHolder fileViewHolder = (FileViewHolder) viewHolder;
        // This brings focus to the row at selectedPosition when it enters the window. Setting
        // selectedPosition to NO_POSITION first makes the focus request happen only once, so later
        // scrolling does not pull focus back to that row.
        if (fileViewHolder.getAdapterPosition() == selectedPosition) {
            selectedPosition = RecyclerView.NO_POSITION;
            fileViewHolder.itemView.requestFocus();
        }
    }

    // 選択モード設定
    public void setSelectionMode(boolean enabled) {
        // The currently focused row becomes the one that gets focus again. notifyDataSetChanged
        // rebinds every row, so checkboxes and menu buttons change visibility together.
        selectionMode = enabled;
        selectedPosition = focusedPosition;
        notifyDataSetChanged();
    }

    // アイテム更新
    public void updateItems(ArrayList<FileHolder> list, int focus) {
        // Replacing the list always leaves selection mode. focus is the position whose row takes
        // focus when it is attached next; passing NO_POSITION requests focus for no row.
        selectionMode = false;
        items.clear();
        items.addAll(list);
        selectedPosition = focus;
        notifyDataSetChanged();
    }

    /**
     * Shortcut for the context's string lookup, used for the accessibility prefixes.
     */
    public final String getString(int stringId) {
        return context.getString(stringId);
    }

    // バックキーリスナー
    public interface BackPressListener {
        void onBackPressed();
    }
}
