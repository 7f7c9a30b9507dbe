// Stand-in for Mojang's Window (not the real game): the GUI size screens and the HUD are laid out in.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width = 1920;
    private int height = 1080;
    private int guiScale = 4;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        guiScale = Math.max(1, (int) scale);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
