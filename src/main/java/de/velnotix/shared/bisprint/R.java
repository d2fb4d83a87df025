package de.velnotix.shared.bisprint;

public final class R {
    private R() {}
}
