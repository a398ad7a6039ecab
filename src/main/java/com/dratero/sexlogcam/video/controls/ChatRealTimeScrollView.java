package com.dratero.sexlogcam.video.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

/**
 * ScrollView do chat completo: guarda se a rolagem está no fim (onde as novas mensagens rolam
 * sozinhas) e, ao chegar no fim, esconde o botão de novas mensagens.
 */
public class ChatRealTimeScrollView extends ScrollView {

	private Button novasMensagensButton;
	private boolean isChatScrollBottomReached = true;

	public ChatRealTimeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNovasMensagensButton(Button novasMensagensButton) {
		this.novasMensagensButton = novasMensagensButton;
	}

	public boolean isChatScrollBottomReached() {
		return isChatScrollBottomReached;
	}

	public void setIsChatScrollBottomReached(boolean isChatScrollBottomReached) {
		this.isChatScrollBottomReached = isChatScrollBottomReached;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View conteudo = getChildAt(getChildCount() - 1);
		isChatScrollBottomReached = conteudo == null || conteudo.getBottom() <= getHeight() + getScrollY();
		if (isChatScrollBottomReached && novasMensagensButton != null)
			novasMensagensButton.setVisibility(View.GONE);
	}
}
