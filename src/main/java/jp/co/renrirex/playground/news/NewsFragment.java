/*
 * Shows one notice in full: title, release time and message. The notice is not passed as an
 * argument; onCreate reads whichever notice the hosting NewsTopActivity currently holds, so the
 * list screen must set it before this fragment is created. If none is held, the fragment pops
 * itself off the back stack but still builds an empty view.
 */
package jp.co.renrirex.playground.news;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import jp.co.renrirex.playground.R;

/**
 * お知らせ詳細画面用 Fragment.
 */
public class NewsFragment extends Fragment {

    @BindView(R.id.title_text)
    TextView mTitleText;

    @BindView(R.id.date_text)
    TextView mDateText;

    @BindView(R.id.message_text)
    TextView mMessageText;

    private News mNews;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a NewsTopActivity; any other host throws
        // ClassCastException.
        mNews = ((NewsTopActivity) getActivity()).getCurrentNews();
        if (mNews == null) {
            // Removes the top back-stack entry, which is the transaction that showed this
            // fragment.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container
            , @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        ButterKnife.bind(this, view);

        // popBackStack は非同期のため、お知らせが無い場合も View は生成される
        if (mNews == null) {
            return view;
        }

        // mNews is non-null from here on, because of the early return above.
        mTitleText.setText(mNews.getLocalizedTitle());

        mDateText.setText(DateFormat.format("yyyy-MM-dd HH:mm", mNews.getReleaseDate()));

        mMessageText.setText(mNews.getLocalizedMessage());

        return view;
    }

}
