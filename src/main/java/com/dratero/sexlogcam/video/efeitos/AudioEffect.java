package com.dratero.sexlogcam.video.efeitos;

import com.intel.inde.mp.IAudioEffect;

/**
 * Base dos efeitos de audio da transmissao: cada buffer de amostras passa por applyEffect antes de ser codificado.
 */
public abstract class AudioEffect implements IAudioEffect {
}
