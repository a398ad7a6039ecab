package com.dratero.sexlogcam.video.controls;

import java.io.Serializable;

/**
 * Tipo da transmissão, levado no Intent quando a tela de streaming é recarregada.
 */
public class TipoTransmissao implements Serializable {

	private final String tipo;

	public TipoTransmissao(String tipo) {
		this.tipo = tipo;
	}
}
