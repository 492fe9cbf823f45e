/*
 * Shows a full-screen dialog with a message, a description line and up to four buttons, using
 * values stored beforehand by the setters. After the setters, mostrar takes one listener per
 * button in the order negative, neutral, positive, then button 1. It inflates its layout, fills
 * both texts and keeps the created dialog in alertDialog. Each wired button runs its listener and
 * then closes that dialog through fecharDialog. A tap on the background also closes it when
 * cancelable is set.
 */
package pelvirix.com.wacbras;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CaixaDeTextoAerodromoHeliponto {

    Context context;
    /**
     * Reassigned on every mostrar call; fecharDialog acts only on the latest one.
     */
    AlertDialog alertDialog;
    String strMensagem, strTextoBotaoPositivo, strTextoBotaoNegativo, strTextoBotaoNeutro, strTextoBotao1, strDescricao;
    /**
     * Both flags are unboxed in mostrar, so setCancelable and setBold must be called before it, or
     * a NullPointerException follows.
     */
    Boolean cancelable;
    Boolean bold;

    public CaixaDeTextoAerodromoHeliponto(Context contexto) {
        context = contexto;
    }

    public void setCancelable(Boolean cancelavel) {
        cancelable = cancelavel;
    }

    public void setBold(Boolean negrito) {
        bold = negrito;
    }

    public void setMensagem(String mensagem) {
        strMensagem = mensagem;
    }

    public void setDescricao(String descricao) {
        strDescricao = descricao;
    }

    public void setTextoBotaoNegativo(String textoBotaoNegativo) {
        strTextoBotaoNegativo = textoBotaoNegativo;
    }

    public void setTextoBotaoNeutro(String textoBotaoNeutro) {strTextoBotaoNeutro = textoBotaoNeutro;}

    public void setTextoBotaoPositivo(String textoBotaoPositivo) {
        strTextoBotaoPositivo = textoBotaoPositivo;
    }

    public void setTextoBotao1(String textoBotao1) {
        strTextoBotao1 = textoBotao1;
    }

    /**
     * The listener order in the signature matches the layout ids btnNegativo, btnNeutro,
     * btnPositivo and btn1. Visibility follows the stored text, not the listener. For example,
     * with only setTextoBotao1 and onClickListenerBotao1 given, the other three buttons are hidden
     * and button 1 shows that text.
     */
    public void mostrar(final View.OnClickListener onClickListenerBotaoNegativo, final View.OnClickListener onClickListenerBotaoNeutro, final View.OnClickListener onClickListenerBotaoPositivo, final View.OnClickListener onClickListenerBotao1) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.FullScreenDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.layout_caixa_de_texto_aerodromo_heliponto, null);
        alertDialogBuilder.setCancelable(cancelable);

        TextView txtMensagemCaixaDeTexto = alertLayout.findViewById(R.id.txtMensagemCaixaDeTexto);
        txtMensagemCaixaDeTexto.setText(strMensagem);

        TextView txtDescricaoCaixaDeTexto = alertLayout.findViewById(R.id.txtDescricaoCaixaDeTexto);
        // The description is shown as given; only the message gets the bold or normal style below.
        txtDescricaoCaixaDeTexto.setText(strDescricao);

        RelativeLayout relativeCaixaDeTexto = alertLayout.findViewById(R.id.relativeCaixaDeTexto);
        // A tap outside the buttons closes the dialog only when cancelable is true, matching the
        // back-button behaviour set above.
        relativeCaixaDeTexto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelable) {
                    fecharDialog();
                }
            }
        });

        // Both styles are set explicitly, so the message style comes from the flag and not from
        // the layout.
        if (bold) {
            txtMensagemCaixaDeTexto.setTypeface(null, Typeface.BOLD);
        }
        if (!bold) {
            txtMensagemCaixaDeTexto.setTypeface(null, Typeface.NORMAL);
        }

        if (onClickListenerBotaoNegativo != null) {
            Button btn = alertLayout.findViewById(R.id.btnNegativo);
            btn.setText(strTextoBotaoNegativo);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListenerBotaoNegativo.onClick(view);
                    fecharDialog();
                }
            });
        }
        if (strTextoBotaoNegativo == null) {
            Button btn = alertLayout.findViewById(R.id.btnNegativo);
            btn.setVisibility(View.GONE);
        }

        if (onClickListenerBotaoNeutro != null) {
            Button btn = alertLayout.findViewById(R.id.btnNeutro);
            btn.setText(strTextoBotaoNeutro);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListenerBotaoNeutro.onClick(view);
                    fecharDialog();
                }
            });
        }
        if (strTextoBotaoNeutro == null) {
            Button btn = alertLayout.findViewById(R.id.btnNeutro);
            btn.setVisibility(View.GONE);
        }

        if (onClickListenerBotaoPositivo != null) {
            Button btn = alertLayout.findViewById(R.id.btnPositivo);
            btn.setText(strTextoBotaoPositivo);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListenerBotaoPositivo.onClick(view);
                    fecharDialog();
                }
            });
        }
        if (strTextoBotaoPositivo == null) {
            Button btn = alertLayout.findViewById(R.id.btnPositivo);
            btn.setVisibility(View.GONE);
        }

        // The extra button follows the same pattern as the other three: when it is clicked, its
        // listener runs first and the dialog is dismissed after.
        if (onClickListenerBotao1 != null) {
            Button btn = alertLayout.findViewById(R.id.btn1);
            btn.setText(strTextoBotao1);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This runs before fecharDialog, while the dialog is still showing.
                    onClickListenerBotao1.onClick(view);
                    fecharDialog();
                }
            });
        }
        if (strTextoBotao1 == null) {
            Button btn = alertLayout.findViewById(R.id.btn1);
            btn.setVisibility(View.GONE);
        }

        // The view is attached before create, and alertDialog is stored before show, so the click
        // handlers have a dialog to dismiss.
        alertDialogBuilder.setView(alertLayout);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Skips dismissal when no dialog exists yet or when it has already closed, so any later call
     * has no effect.
     */
    private void fecharDialog() {
        if ((alertDialog != null) && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

}
