/*
 * A side colour tool with opacity and stroke-width seek bars that share one SeekListener, plus a
 * lid view that is clicked through a ViewClickListener. mode decides whether the stroke bar is
 * shown. setEnabled shows or hides the lid. getActiveShape returns the registry's current shape
 * only while a shape-editing tool is active.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.lansatro.animation2.R;

import listeners.SeekListener;
import editorwidgets.ColorTarget;

import listeners.ViewClickListener;

import shapes.ShapeEntry;

import tools.SelectorTool;
import tools.ToolRegistry;

public class ToolsToColor extends FrameLayout {

    public final SeekBar opacityBar, strokeBar; 

    /**
     * Starts as FILL, but the constructor never calls setMode, so the stroke bar keeps its layout
     * visibility until setMode is called.
     */
    public ColorTarget mode = ColorTarget.FILL;
    
    
    public ToolsToColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.side_color_tool, this);
        
        opacityBar = (SeekBar) findViewById(R.id.seek_opacity);
        strokeBar = (SeekBar) findViewById(R.id.seek_stroke_width);
        
        // barListener is declared further down, but Java runs field initializers before the
        // constructor body, so it is already set here.
        for (SeekBar bar : new SeekBar[] {opacityBar, strokeBar}) {
            bar.setOnSeekBarChangeListener(barListener );
        }

        View lid = findViewById(R.id.lid2);
        lid.setOnClickListener(new ViewClickListener(this, 1));
    }

    public ColorTarget getMode() {
        return mode;
    }

    public void setMode(ColorTarget mode) {
        this.mode = mode;
        
        // In FILL mode the stroke-width bar is hidden; any other target shows it.
        int v = (mode == ColorTarget.FILL) ? View.GONE : View.VISIBLE;
        
        strokeBar.setVisibility(v);
        
    }

    @Override
    public void setEnabled(boolean enabled) {
        View lid = findViewById(R.id.lid2);
        
        // Enabling hides the lid and disabling shows it; the enabled state of the widget itself is
        // not changed.
        lid.setVisibility(enabled ? GONE : VISIBLE);
    }

    public final SeekListener barListener = new SeekListener(this, 0);

    public static ShapeEntry getActiveShape(ToolsToColor ttc) {
        // Only the bezier, line, polygon, selector and smudge tools count; with any other tool
        // active the method returns null, even if the registry holds a shape.
        boolean supported = ToolRegistry.isActive(SelectorTool.BEZIER)
                || ToolRegistry.isActive(SelectorTool.LINE)
                || ToolRegistry.isActive(SelectorTool.POLYGON)
                || ToolRegistry.isActive(SelectorTool.SELECTOR)
                || ToolRegistry.isActive(SelectorTool.SMUDGE);
        if (supported) {
            return ToolRegistry.current().shape;
        }
        return null;
    }

}
