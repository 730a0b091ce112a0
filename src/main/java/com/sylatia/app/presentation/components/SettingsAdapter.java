/*
 * Shows a list of settings rows, which holds one environment row built at construction from the
 * stored environment name. updateEnvironment changes that row's subtitle and refreshes only that
 * row. Taps on a row go to an optional listener with the setting's type and position.
 */
package com.sylatia.app.presentation.components;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sylatia.app.R;
import com.sylatia.app.model.SettingModel;
import com.sylatia.app.model.SettingType;
import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.GenericPersistenceManager;

import java.util.ArrayList;

/**
 * An adapter for a list of custom settings that the user
 * can select for additional functions etc.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingsItemHolder> {

    /**
     * Index of the environment row; initSettings inserts the row here and updateEnvironment reads
     * it back.
     */
    private final int POS_ENV_SETTING = 0;

    private ArrayList<SettingModel> mSettingModels;
    private SettingsAdapterListener mListener;

    public SettingsAdapter() {
        mSettingModels = new ArrayList<>();
        mListener = null;

        initSettings();
    }

    /**
     * Relies on the constructor having added the environment row; without it, get would throw
     * IndexOutOfBoundsException.
     */
    public void updateEnvironment(final String envName){
        mSettingModels.get(POS_ENV_SETTING).setSubtitle(envName);
        notifyItemChanged(POS_ENV_SETTING);
    }

    /**
     * Reads the stored environment name, falling back to CommonNetworkBroker.ENV_PROD when none is
     * stored, and shows it as the row's subtitle.
     */
    private void initSettings() {
        // Environment setting
        String environment = GenericPersistenceManager.getInstance().getString(
                GenericPersistenceManager.KEY_ENVIRONMENT,
                CommonNetworkBroker.ENV_PROD);

        mSettingModels.add(POS_ENV_SETTING, new SettingModel(
                SettingType.ENVIRONMENT,
                R.string.item_title_environment,
                environment));
        // Runs from the constructor, so no RecyclerView is observing the adapter yet when this
        // notifies.
        notifyDataSetChanged();
    }

    /**
     * May be set at any time or left unset; taps are ignored while it is null.
     */
    public void setAdapterListener(final SettingsAdapterListener listener){
        mListener = listener;
    }

    @NonNull
    @Override
    public SettingsItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_setting, parent, false);
        return new SettingsItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsItemHolder holder, final int position) {
        // The click listener below keeps this model and the position from this bind, so a tap
        // reports the row's position as of its last bind.
        final SettingModel settingModel = mSettingModels.get(position);

        holder.bind(settingModel);

        // Add item click
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null){
                    mListener.onSettingSelected(settingModel.getType(), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the models added by initSettings, which is one environment row.
        return mSettingModels.size();
    }

    /**
     * Listener for the adapter for settings interaction
     */
    public interface SettingsAdapterListener {
        void onSettingSelected(final SettingType type, final int position);
    }

    /**
     * Holder that contains UI logic for each item
     */
    static class SettingsItemHolder extends RecyclerView.ViewHolder {

        TextView mTitle;
        TextView mSubtitle;

        SettingsItemHolder(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mSubtitle = itemView.findViewById(R.id.subtitle);
        }

        /**
         * Copies the model's title and subtitle into the row's two text views.
         */
        void bind(final SettingModel model) {
            mTitle.setText(model.getTitle());
            mSubtitle.setText(model.getSubtitle());
        }
    }
}
