/*
 * Shows horoscopes in a grid. GetHoroscopes fetches them from the server and mirrors them to a
 * serialized file in the app's external cache directory. A successful fetch writes the list to
 * that file. A network or HTTP failure, or a null result, reads the file back through an
 * ObjectInputStream whose resolveClass admits only the types isCachedType accepts. Only an API
 * error reaches the retry dialog; every other failure ends with an empty grid whose retry button
 * calls loadContent again. Tapping a cell passes that horoscope to HoroscopeDetailActivity.
 */
package ru.calririo.activity.rubrics;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.welviria.httpclient.exception.PVHttpClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.List;

import ru.calririo.R;
import ru.calririo.activity.HoroscopeDetailActivity;
import ru.calririo.adapters.HoroscopeAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.Horoscope;
import ru.calririo.entity.Rubric;
import ru.calririo.exceptions.ExternalMemoryUnAvailableException;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.FileUtils;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;

public class RubricHoroscopeFragment extends BaseRubricContentFragment {

    private static final String TAG = RubricHoroscopeFragment.class.getSimpleName();

    private GridView horoscopesGV;
    private HoroscopeAdapter mAdapter;

    public static RubricHoroscopeFragment newInstance(Rubric rubric) {

        RubricHoroscopeFragment fragment = new RubricHoroscopeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(RUBRIC_KEY, rubric);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rubric_horoscope, container, false);
        // Assigned to the inherited progress field used by showLoading and hideLoading in the
        // task.
        progress = view.findViewById(R.id.progress);
        horoscopesGV = (GridView) view.findViewById(R.id.horoscopesGV);
        View emptyView = view.findViewById(R.id.emptyView);
        TextView emptyTV = (TextView) emptyView.findViewById(R.id.empty);
        emptyTV.setTypeface(FontUtil.getArialRegular());
        Button retryBtn = (Button) emptyView.findViewById(R.id.btn_retry);
        retryBtn.setTypeface(FontUtil.getGeorgiaRegular());
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadContent();
            }
        });
        horoscopesGV.setEmptyView(emptyView);

        horoscopesGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent details = new Intent(getActivity(), HoroscopeDetailActivity.class);
                // The tapped horoscope is passed whole under KEY_HOROSCOPE, so the detail screen
                // gets it without another request.
                details.putExtra(HoroscopeDetailActivity.KEY_HOROSCOPE, mAdapter.getItem(position));
                startActivity(details);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // A new adapter is created on every creation and no state is saved, so each creation
        // fetches again or reads the cache file.
        mAdapter = new HoroscopeAdapter(getActivity());
        horoscopesGV.setAdapter(mAdapter);

        loadContent();

    }

    public void loadContent() {

        new GetHoroscopes().execute();

    }

    /**
     * Decides which classes the cache reader may instantiate. Array types are unwrapped to their
     * element type, primitives pass, and any other class passes only if its package is exactly
     * java.lang, java.util or the package holding Horoscope.
     */
    private static boolean isCachedType(Class<?> type) {

        // Unwraps nested arrays, so Horoscope[][] is judged as Horoscope and int[] as the
        // primitive int.
        while (type.isArray()) {
            type = type.getComponentType();
        }
        if (type.isPrimitive()) {
            return true;
        }
        String name = type.getName();
        int dot = name.lastIndexOf('.');
        // A class in the default package has no dot and gets an empty package, which matches none
        // of the three allowed packages.
        String pkg = dot < 0 ? "" : name.substring(0, dot);
        String entityName = Horoscope.class.getName();
        String entityPkg = entityName.substring(0, entityName.lastIndexOf('.'));
        // Exact string match with no prefix test: java.util.ArrayList gives java.util and passes,
        // while a class in java.util.concurrent gives java.util.concurrent and is rejected.
        return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals(entityPkg);
    }

    private void showError(String error) {

        // The dialog's action reloads. Closing it leaves the empty view with its retry button.
        DialogHelper.showRetryDialog(getActivity(), error, new DialogHelper.WomanDialogListener() {
            @Override
            public void onAction() {
                loadContent();
            }

            @Override
            public void onClose() {
            }
        });

    }

    private final class GetHoroscopes extends AsyncTask<Void, Void, Boolean> {

        private List<Horoscope> content;
        private String mError;

        @Override
        protected void onPreExecute() {

            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... objects) {

            try {
                // A WomanApiException skips both the cache write and the cache read and goes
                // straight to the error dialog.
                content = WomanApiUtil.getHoroscopes();
                if (content != null) {
                    FileOutputStream fos = null;
                    try {
                        // The write happens only after a successful fetch; opening the stream
                        // replaces the previous cache file.
                        fos = new FileOutputStream(new File(FileUtils.getAppExternalCacheDir(), FileUtils.HOROSCOPES_CACHE_FILE));

                        ObjectOutputStream os = new ObjectOutputStream(fos);
                        os.writeObject(content);
                        // Closing the object stream also closes fos. closeQuietly in finally
                        // covers the case where the stream was never created or the write threw.
                        os.close();
                    } catch (IOException e) {
                        // Write failures are only logged; the fetched list is still shown.
                        Log.e(TAG, "can't save horoscopes IOException", e);
                    } catch (ExternalMemoryUnAvailableException e) {
                        Log.e(TAG, "can't save horoscopes ExternalMemoryUnAvailableException", e);
                    } finally {
                        FileUtils.closeQuietly(fos);
                    }
                }
            } catch (WomanNetworkException e) {
                Log.e(TAG, "WomanNetworkException", e);
            } catch (WomanApiException e) {
                Log.e(TAG, "WomanApiException", e);
                mError = e.getMessage();
                return false;
            } catch (PVHttpClientException e) {
                Log.e(TAG, "PVHttpClientException", e);
            }

            // Reached after a network or HTTP failure, or when the server returned null. The cache
            // result is not checked, because content is set directly.
            if (content == null) {
                getFromCache();
            }

            return true;
        }

        /**
         * Returns true only for a non-empty list. content is still replaced by whatever list was
         * read, including an empty one.
         */
        private boolean getFromCache() {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(FileUtils.getAppExternalCacheDir(), FileUtils.HOROSCOPES_CACHE_FILE));

                // resolveClass runs for each class descriptor in the stream, so a rejected class
                // stops deserialization with InvalidClassException before any instance of it is
                // created.
                ObjectInputStream is = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        Class<?> type = super.resolveClass(desc);
                        if (!isCachedType(type)) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in horoscopes cache");
                        }
                        return type;
                    }
                };
                // If the top-level object is not a List, the cast throws ClassCastException, which
                // the generic catch below logs.
                List<Horoscope> cachedContent = (List<Horoscope>) is.readObject();
                is.close();
                content = cachedContent;
                if(content != null && !content.isEmpty()){
                    return true;
                }
            } catch (ExternalMemoryUnAvailableException e) {
                Log.e(TAG, "ExternalMemoryUnAvailableException", e);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            } finally {
                FileUtils.closeQuietly(fis);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {

            // false comes only from an API error; a true result with null content adds nothing and
            // leaves the empty view showing.
            if (!res) {
                showError(mError);
            } else if (content != null) {
                mAdapter.addAll(content);
            }
            hideLoading();
        }

    }
}
