package br.com.galralio.telemetria.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.galralio.telemetria.R;

import java.util.List;

/**
 * Adaptador para exibição dos dispositivos descobertos.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    /**
     * Display strings for the discovered devices; the same string is handed to the listener on
     * click.
     */
    private final List<String> devices;
    private final OnDeviceClickListener listener;
    /**
     * NO_POSITION means no row is highlighted. At most one row holds the highlight color at a
     * time.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;  // Controla a seleção

    public DeviceAdapter(List<String> devices, OnDeviceClickListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        String device = devices.get(position);
        holder.deviceTextView.setText(device);

        // Alterar cor de fundo para indicar seleção
        if (position == selectedPosition) {
            // The highlight is decided only here at bind time, so a row changes color only after
            // it is rebound.
            holder.itemView.setBackgroundColor(Color.parseColor("#49b7b0")); // Cor de seleção
        } else {
            holder.itemView.setBackgroundColor(Color.BLACK); // Cor padrão
        }

        // A new listener is set on every bind and replaces the one left on a recycled view. That
        // way the captured device always matches the current row.
        holder.itemView.setOnClickListener(v -> {
            // Atualiza a seleção e redefine as visualizações afetadas
            int previousSelectedPosition = selectedPosition;
            // The position is read at click time rather than from the bound position, which can be
            // stale after items move.
            selectedPosition = holder.getAdapterPosition();
            // Both the old and the new rows are rebound: the old one goes back to black and the
            // new one gets the selection color.
            notifyItemChanged(previousSelectedPosition);  // Desmarcar o item anteriormente selecionado
            notifyItemChanged(selectedPosition);          // Marcar o item atualmente selecionado

            // Passar o dispositivo selecionado para o listener
            listener.onDeviceClick(device);
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView deviceTextView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            deviceTextView = itemView.findViewById(R.id.deviceTextView);
        }
    }

    /**
     * Receives the display string of the tapped row, not its index.
     */
    public interface OnDeviceClickListener {
        void onDeviceClick(String device); // Receber o dispositivo selecionado
    }
}
