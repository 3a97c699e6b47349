/*
 * One class adapts a single wrapped `target` object to many callback and helper roles. These
 * include cascading-menu hover timing, child edge measurement, capture-session failure handling,
 * accessibility and localization channel messages, image decoding, decoding stored documents,
 * mutation batches and listen targets from protobuf, reading a cached settings file, a
 * torch-for-3A quirk check, and measurement event and URL-event bookkeeping. Each method casts
 * `target` to the one type it needs, so an instance only works for the methods that match what its
 * constructor stored. `kind` records which role was chosen; in this class only `logEvent` branches
 * on it. Apart from `target` and `kind`, no state is shared between methods.
 */
package app.bridge;

import Q3.DocumentsTarget;
import Q3.PipelineQueryTarget;
import Q3.PipelineStage;
import Q3.QueryTarget;
import Q3.Value;
import Q3.Write;

import W2.Logger;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk;
import androidx.camera.camera2.internal.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk;

import com.google.android.gms.internal.measurement.zzr;
import com.google.common.util.concurrent.FutureCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import k.MenuItemHoverListener;

import k2.ConsentCodes;
import k2.ConsentStatus;
import k2.EventLog;
import k2.MeasurementClient;
import k2.MeasurementLog;
import k2.MeasurementService;
import k2.PipelineDatabase;
import k2.ServiceLogger;
import k2.StoredPreferences;
import k2.Worker;

import m3.RealtimePipeline;

import org.json.JSONException;
import org.json.JSONObject;

import q.L0_2;

import r3.TargetData;

import u3.Stage;
import u3.Where;

import x.PendingSetting;

/**
 * Each instance answers only the interface methods whose casts match its `target`; calling any
 * other one throws ClassCastException.
 */
public class DelegateHolder implements ChildBounds, com.google.android.gms.common.internal.e_2, io.flutter.plugin.editing.a_2, MenuItemHoverListener, k.l_2, zzr, FutureCallback, r3.w_2, z4.MessageHandler, z4.MethodCallHandler {
    /**
     * Set by every constructor and never changed; `logEvent` treats 11 as the client-side path and
     * every other value as the measurement-client path.
     */
    public final int kind;
    /**
     * Holds a different type depending on the constructor (menu popup, layout manager, capture
     * session, channel, serializer, file, quirk, setting, measurement service and so on). Because
     * it is public and mutable, it can be swapped after construction.
     */
    public Object target;

    /**
     * Records only the kind; `target` stays null until a caller assigns it.
     */
    public DelegateHolder(int i, boolean z) {
        kind = i;
    }

    /**
     * Reacts to hovering `menuItem` in `menu`. It cancels every pending popup task, then finds
     * `menu` among the showing menus and schedules a task with the menu after it. For example,
     * with showing menus [A, B, C], hovering in B gives index 1, so the task receives C; hovering
     * in C gives index 2, so it receives null.
     */
    @Override
    public void a(j.Menu menu, j.PopupItem menuItem) {
        // The target must be a j.CascadingPopup whose handler and item list this method uses.
        j.CascadingPopup item = (j.CascadingPopup) target;
        Handler handlerVar = item.handler;
        // A null token removes every callback and message on the shared handler, not only those
        // posted for this menu.
        handlerVar.removeCallbacksAndMessages((Object) null);
        ArrayList<j.ShowingMenu> items = item.menus;
        int size = items.size();
        int i = 0;
        while (true) {
            if (i >= size) {
                i = -1;
                break;
            } else if (menu == items.get(i).menu) {
                break;
            } else {
                i++;
            }
        }
        // A menu that is not currently showing gets no delayed task, but the earlier cancellation
        // still applies.
        if (i == -1) {
            return;
        }
        // When the hovered menu is the last one, `nextItem` stays null.
        int i4 = i + 1;
        j.ShowingMenu nextItem = null;
        if (i4 < items.size()) {
            nextItem = items.get(i4);
        }
        // `menu` is the token, so `f(menu, …)` can cancel just this task. The task runs 200 ms
        // after the current uptime.
        handlerVar.postAtTime(new U4.DelegateTask(this, nextItem, menuItem, menu, 4), menu, SystemClock.uptimeMillis() + 200);
    }

    /**
     * Returns the child's top edge with its decoration inset and top margin included. For example,
     * top 50, inset 4 and margin 6 give 40. `l` is the matching bottom edge.
     */
    @Override
    public int b(View view) {
        return (view.getTop() - ((DecoratedLayoutParams) view.getLayoutParams()).decorInsets.top) - ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    /**
     * Stops the opener under the session lock in every case. Only the three listed state ordinals
     * with a non-cancellation failure lead to a warning and `finishClose`, so a cancelled open
     * leaves the session state as it was.
     */
    @Override
    public void onFailure(Throwable th) {
        q.CaptureSession session = (q.CaptureSession) target;
        synchronized (session.lock) {
            session.opener.stop();
            int i = session.state;
            int i2 = q.EnumCodes.ordinal(i);
            // CancellationException is excluded, so a cancelled open neither logs nor closes the
            // session.
            if ((i2 == 4 || i2 == 5 || i2 == 6) && !(th instanceof CancellationException)) {
                Logger.warn("CaptureSession", "Opening session with fail ".concat(q.EnumCodes.sessionStateName(session.state)), th);
                session.finishClose();
            }
        }
    }

    /**
     * Start of the usable vertical range. Together with `g`, it bounds the area that `b` and `l`
     * measure child edges against.
     */
    @Override
    public int e() {
        return ((LayoutManager) target).paddingTop();
    }

    /**
     * Removes only callbacks posted with `menu` as their token, such as the delayed task scheduled
     * by `a`.
     */
    @Override
    public void f(j.Menu menu, MenuItem menuItem) {
        ((j.CascadingPopup) target).handler.removeCallbacksAndMessages(menu);
    }

    @Override
    public int g() {
        // The height minus the bottom padding.
        LayoutManager holder = (LayoutManager) target;
        return holder.height - holder.paddingBottom();
    }

    /**
     * Handles one accessibility message map with a "type" string and a "data" map. Every path
     * replies with null, including a missing handler and unknown types.
     */
    @Override
    public void h(Object obj, L0_2 reply) {
        io.flutter.view.AccessibilityMessageHandler accessibility = (io.flutter.view.AccessibilityMessageHandler) ((k2.MethodChannel) target).accessibilityHandler;
        // Without a handler, the reply is still sent, so the caller never waits.
        if (accessibility == null) {
            reply.b(null);
            return;
        }
        HashMap hashMap = (HashMap) obj;
        String str = (String) hashMap.get("type");
        HashMap hashMap2 = (HashMap) hashMap.get("data");
        // A missing "type" entry throws NullPointerException here, before any reply is sent.
        str.getClass();
        switch (str) {
            case "tooltip":
                String str2 = (String) hashMap2.get("message");
                if (str2 != null) {
                    io.flutter.view.AccessibilityBridge bridgeView = accessibility.bridge;
                    // On API 28 and later a tooltip sends nothing. Below that, it sends a
                    // window-state-changed event from virtual node 0 carrying the message text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        break;
                    }
                    AccessibilityEvent event = bridgeView.obtainAccessibilityEvent(0, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                    event.getText().add(str2);
                    bridgeView.sendAccessibilityEvent(event);
                    break;
                }
                break;
            case "announce":
                String str3 = (String) hashMap2.get("message");
                if (str3 != null) {
                    // The deprecation warning is only logged; the announcement is still made on
                    // every API level.
                    if (Build.VERSION.SDK_INT >= 36) {
                        Log.w("AccessibilityBridge",
                                "Using AnnounceSemanticsEvent for accessibility is deprecated on Android. Migrate to using semantic properties for a more robust and accessible user experience.\nFlutter: If you are unsure why you are seeing this bug, it might be because you are using a widget that calls this method. See https://github.com/flutter/flutter/issues/165510 for more details.\nAndroid documentation: https://developer.android.com/reference/android/view/View#announceForAccessibility(java.lang.CharSequence)");
                    }
                    accessibility.bridge.rootView.announceForAccessibility(str3);
                    break;
                }
                break;
            case "tap":
                // For tap, focus and long press, "nodeId" is read from the top-level map, not from
                // "data"; a missing id sends nothing.
                Integer num3 = (Integer) hashMap.get("nodeId");
                if (num3 != null) {
                    accessibility.bridge.sendAccessibilityEvent(num3, AccessibilityEvent.TYPE_VIEW_CLICKED);
                    break;
                }
                break;
            case "focus":
                Integer num2 = (Integer) hashMap.get("nodeId");
                if (num2 != null) {
                    accessibility.bridge.sendAccessibilityEvent(num2, AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
                }
                break;
            case "longPress":
                Integer num = (Integer) hashMap.get("nodeId");
                if (num != null) {
                    accessibility.bridge.sendAccessibilityEvent(num, AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
                    break;
                }
                break;
        }
        // Unknown types fall through the switch to this single reply.
        reply.b(null);
    }

    @Override
    public View i(int i) {
        return ((LayoutManager) target).getChildAt(i);
    }

    /**
     * Serves one localization method call. Any other method name is answered through `result.b()`,
     * and a JSON error becomes an error result with code "error".
     */
    @Override
    public void j(L0_2 call, l4.MethodResult result) {
        L0_2 channel = (L0_2) target;
        // With no string-resource source installed, the call returns without answering `result` at
        // all.
        if (channel.c_2 == null) {
            return;
        }
        String str = (String) call.b;
        str.getClass();
        if (!str.equals("Localization.getStringResource")) {
            result.b();
            return;
        }
        try {
            JSONObject jSONObject = (JSONObject) call.c_2;
            String string = jSONObject.getString("key");
            // "key" is required and a missing one raises JSONException. "locale" is optional, and
            // null is passed when it is absent.
            String string2 = jSONObject.has("locale") ? jSONObject.getString("locale") : null;
            result.d(((H3.StringResources) channel.c_2).getString(string, string2));
        } catch (JSONException e) {
            result.a(null, "error", e.getMessage());
        }
    }

    /**
     * Decodes the whole buffer with the platform ImageDecoder, which needs API 28 or later. An I/O
     * failure is logged and yields null rather than an exception.
     */
    public Bitmap decodeBitmap(ByteBuffer byteBuffer, s4.ImageInfo imageInfo) {
        ImageDecoder.Source source = ImageDecoder.createSource(byteBuffer);
        try {
            // The allocator object receives this holder as it is built and is passed as the
            // decoder's header listener.
            return ImageDecoder.decodeBitmap(source, new s4.SoftwareAllocator(this));
        } catch (IOException e2) {
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e2);
            return null;
        }
    }

    /**
     * Bottom edge including the bottom decoration inset and bottom margin. For example, bottom
     * 100, inset 3 and margin 7 give 110.
     */
    @Override
    public int l(View view) {
        return ((DecoratedLayoutParams) view.getLayoutParams()).decorInsets.bottom + view.getBottom() + ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
    }

    /**
     * Rebuilds a mutable document from the stored protobuf by branching on the document-type
     * ordinal. A committed-mutations flag marks the result with state 2.
     */
    public s3.MutableDocument decodeDocument(w3.MaybeDocument maybeDocument)
    {
        L0_2 serializer = (L0_2) target;
        // Ordinal 0 is a deleted (no) document, 1 a found document with fields and 2 an unknown
        // document. Any other value fails the assertion.
        int type = q.EnumCodes.ordinal(maybeDocument.getDocumentTypeCase());
        if (type != 0) {
            if (type != 1) {
                if (type == 2) {
                    w3.UnknownDocument unknownProto = maybeDocument.getUnknownDocument();
                    s3.DocumentKey key = serializer.decodeKey(unknownProto.getName());
                    s3.TimestampVersion version = L0_2.decodeVersion(unknownProto.getVersion());
                    s3.MutableDocument document = new s3.MutableDocument(key);
                    document.version = version;
                    // An unknown document has no value data, so an empty s3.ObjectValue is set, and its
                    // documentState is always 2.
                    document.documentType = 4;
                    document.value = new s3.ObjectValue();
                    document.documentState = 2;
                    return document;
                }
                x.Assert.fail("Unknown MaybeDocument %s", maybeDocument);
                throw null;
            }
            Q3.Document documentProto = maybeDocument.getDocument();
            boolean committed = maybeDocument.hasCommittedMutations();
            s3.DocumentKey key = serializer.decodeKey(documentProto.getName());
            s3.TimestampVersion version = L0_2.decodeVersion(documentProto.getUpdateTime());
            s3.ObjectValue value = s3.ObjectValue.fromMap(documentProto.getFields());
            s3.MutableDocument document = new s3.MutableDocument(key);
            document.convertToFoundDocument(version, value);
            // Only a committed flag sets documentState to 2; otherwise it keeps the value the constructor left.
            if (committed) {
                document.documentState = 2;
            }
            return document;
        }
        // A deleted document takes its version from the proto's read time, not from an update
        // time.
        w3.NoDocument deletedProto = maybeDocument.getNoDocument();
        boolean committed = maybeDocument.hasCommittedMutations();
        s3.MutableDocument deletedDocument = s3.MutableDocument.newNoDocument(serializer.decodeKey(deletedProto.getName()), L0_2.decodeVersion(deletedProto.getReadTime()));
        if (committed) {
            deletedDocument.documentState = 2;
        }
        return deletedDocument;
    }


    /**
     * Decodes base writes one-for-one. Regular writes are decoded in order, and a transform write
     * that follows another write is merged into it. The result keeps the batch id and the local
     * write time.
     */
    public  t3.MutationBatch decodeMutationBatch(w3.WriteBatch batchProto) {
        int batchId = batchProto.getBatchId();
        L0_2 serializer = (L0_2) this.target;
        y2.Timestamp decodeTimestamp = L0_2.decodeTimestamp(batchProto.getLocalWriteTime());
        int baseCount = batchProto.getBaseWritesCount();
        ArrayList arrayList = new ArrayList(baseCount);
        // Base writes are never merged; each becomes its own mutation.
        for (int i = 0; i < baseCount; i++) {
            arrayList.add(serializer.decodeMutation(batchProto.getBaseWrites(i)));
        }
        ArrayList arrayList2 = new ArrayList(batchProto.getWritesCount());
        // For example, writes [set A, transform A, patch B] give two mutations: set A carrying A's
        // field transforms, then patch B.
        for (int i2 = 0; i2 < batchProto.getWritesCount(); i2++) {
            Write write = batchProto.getWrites(i2);
            int i3 = i2 + 1;
            // A following transform entry is folded into this write and skipped.
            if (i3 < batchProto.getWritesCount() && batchProto.getWrites(i3).hasTransform()) {
                // Merging requires the preceding write to carry an update; otherwise the hard
                // assertion fails.
                x.Assert.hardAssert(batchProto.getWrites(i2).hasUpdate(), "TransformMutation should be preceded by a patch or set mutation", new Object[0]);
                Q3.MessageBuilder builder = Write.toBuilder(write);
                List<Q3.FieldTransform> list = batchProto.getWrites(i3).getTransform().getFieldTransforms();
                for (Q3.FieldTransform transform : list) {
                    // `copyOnWrite` is called before each append so the transform is added to the
                    // builder's own message instance.
                    builder.copyOnWrite();
                    Write.addUpdateTransform((Write) builder.instance, transform);
                }
                arrayList2.add(serializer.decodeMutation((Write) builder.build()));
                // Skipping the transform's index means the loop's increment moves to the entry
                // after it, so the transform is never decoded on its own.
                i2 = i3;
            } else {
                arrayList2.add(serializer.decodeMutation(write));
            }
        }
        return new t3.MutationBatch(batchId, decodeTimestamp, arrayList, arrayList2);
    }

    /**
     * Rebuilds persisted listen-target data. Every branch keeps the same target id, sequence
     * number, snapshot and limbo-free versions and resume token, and marks the purpose as LISTEN.
     */
    public TargetData decodeTargetData(w3.Target targetProto) {
        int nextId = targetProto.getTargetId();
        L0_2 serializer = (L0_2) this.target;
        s3.TimestampVersion version = L0_2.decodeVersion(targetProto.getSnapshotVersion());
        s3.TimestampVersion lastVersion = L0_2.decodeVersion(targetProto.getLastLimboFreeSnapshotVersion());
        com.google.protobuf.ByteString token = targetProto.getResumeToken();
        long sequence = targetProto.getLastListenSequenceNumber();
        // Ordinal 0 is a query target, 1 a documents target and 2 a pipeline target. Anything else
        // fails the assertion.
        int targetType = targetProto.getTargetTypeCase().ordinal();
        if (targetType != 0) {
            if (targetType != 1) {
                if (targetType != 2) {
                    x.Assert.fail("Unknown targetType %d", targetProto.getTargetTypeCase());
                    throw null;
                }
                PipelineQueryTarget pipelineProto = targetProto.getPipelineQuery();
                // Only pipeline type 1 passes. The other codes only choose the name shown in the
                // assertion message.
                boolean structured = pipelineProto.getPipelineTypeCase() == 1;
                int pipelineType = pipelineProto.getPipelineTypeCase();
                x.Assert.hardAssert(structured, "Unknown pipeline_type in PipelineQueryTarget: ".concat(pipelineType != 1 ? pipelineType != 2 ? "null" : "PIPELINETYPE_NOT_SET" : "STRUCTURED_PIPELINE"), new Object[0]);
                Q3.Pipeline pipeline = pipelineProto.getStructuredPipeline().getPipeline();
                ArrayList stages = new ArrayList();
                for (PipelineStage stageProto : pipeline.getStages()) {
                    String stageName = stageProto.getName();
                    List<Value> arguments = stageProto.getArgs();
                    stageName.getClass();
                    u3.StageOptions options = u3.StageOptions.DEFAULT;
                    // Each stage is decoded by name, and each arm checks its arguments before
                    // building the stage with default options.
                    Stage stage = switch (stageName) {
                        case "where" -> {
                            x.Assert.hardAssert(!arguments.isEmpty(), "Invalid 'where' stage: missing or invalid arguments", new Object[0]);
                            yield new Where(L0_2.decodeExpr(arguments.get(0)), options);
                        }
                        case "collection_group" -> {
                            // The first argument must be of the value case that the arm then reads
                            // with `getStringValue`. The 'collection' and 'documents' arms require
                            // the reference case instead.
                            x.Assert.hardAssert(!arguments.isEmpty() && arguments.get(0).getValueCase() == 6, "Invalid 'collection_group' stage: missing or invalid arguments", new Object[0]);
                            yield new u3.CollectionGroupSource(arguments.get(0).getStringValue(), options);
                        }
                        case "collection" -> {
                            x.Assert.hardAssert(!arguments.isEmpty() && arguments.get(0).getValueCase() == 8, "Invalid 'collection' stage: missing or invalid arguments", new Object[0]);
                            yield new u3.CollectionSource(s3.ResourcePath.fromString(arguments.get(0).getReferenceValue()), serializer, options);
                        }
                        case "sort" -> {
                            x.Assert.hardAssert(!arguments.isEmpty(), "Invalid 'sort' stage: missing arguments", new Object[0]);
                            ArrayList orderings = new ArrayList();
                            for (Value orderingProto : arguments) {
                                // Each ordering must be a map holding exactly one "expression" and
                                // one "direction". Other keys are ignored, and a duplicate or
                                // missing entry fails an assertion.
                                x.Assert.hardAssert(orderingProto.getValueCase() == 11, "Invalid proto_value type for Ordering, expected map_value.", new Object[0]);
                                u3.Expr expression = null;
                                u3.Direction direction = null;
                                for (Map.Entry<String, Value> entry : orderingProto.getMapValue().getFields().entrySet()) {
                                    String key = entry.getKey();
                                    Value value = entry.getValue();
                                    if (key.equals("expression")) {
                                        x.Assert.hardAssert(expression == null, "Duplicate 'expression' field in Ordering proto.", new Object[0]);
                                        expression = L0_2.decodeExpr(value);
                                    } else if (key.equals("direction")) {
                                        x.Assert.hardAssert(direction == null, "Duplicate 'direction' field in Ordering proto.", new Object[0]);
                                        x.Assert.hardAssert(value.getValueCase() == 6, "Invalid type for 'direction' field in Ordering proto, expected string_value.", new Object[0]);
                                        String directionName = value.getStringValue();
                                        if (directionName.equals("ascending")) {
                                            direction = u3.Direction.ASCENDING;
                                        } else {
                                            // Only the exact strings "ascending" and "descending"
                                            // are accepted; any other direction throws
                                            // IllegalArgumentException.
                                            if (!directionName.equals("descending")) {
                                                throw new IllegalArgumentException(C3.Strings.concat("Invalid string value '", directionName, "' for 'direction' field in Ordering proto."));
                                            }
                                            direction = u3.Direction.DESCENDING;
                                        }
                                    }
                                }
                                x.Assert.hardAssert(expression != null, "Missing 'expression' field in Ordering proto.", new Object[0]);
                                x.Assert.hardAssert(direction != null, "Missing 'direction' field in Ordering proto.", new Object[0]);
                                orderings.add(new u3.Ordering(expression, direction));
                            }
                            yield new u3.Sort((u3.Ordering[]) orderings.toArray(new u3.Ordering[0]), options);
                        }
                        // The integer value is narrowed to int before building the limit stage.
                        case "limit" -> {
                            x.Assert.hardAssert(!arguments.isEmpty() && arguments.get(0).getValueCase() == 3, "Invalid 'limit' stage: missing or invalid arguments", new Object[0]);
                            yield new u3.Limit((int) arguments.get(0).getIntegerValue(), options);
                        }
                        // Every argument must be a reference, and zero arguments yields a source
                        // with no paths.
                        case "documents" -> {
                            ArrayList keys = new ArrayList();
                            for (Value referenceProto : arguments) {
                                x.Assert.hardAssert(referenceProto.getValueCase() == 8, "Invalid argument type for 'documents' stage: expected reference_value", new Object[0]);
                                keys.add(s3.ResourcePath.fromString(referenceProto.getReferenceValue()));
                            }
                            yield new u3.DocumentsSource((s3.ResourcePath[]) keys.toArray(new s3.ResourcePath[0]), options);
                        }
                        // An unrecognised stage name aborts decoding of the whole target.
                        default -> throw new IllegalArgumentException("Unsupported stage type: ".concat(stageName));
                    };
                    stages.add(stage);
                }
                // The pipeline is rebuilt with the serializer and a database wrapper made from the
                // serializer's database id.
                PipelineDatabase wrapper = new PipelineDatabase((s3.DatabaseId) serializer.b, 2);
                p3.PipelineWrapper pipelineTarget = new p3.PipelineWrapper(new RealtimePipeline(serializer, wrapper, stages, null));
                return new TargetData(pipelineTarget, nextId, sequence, r3.QueryPurpose.LISTEN, version, lastVersion, token, null);
            }
            // A documents target is stored as a single-document query.
            DocumentsTarget documentsProto = targetProto.getDocuments();
            int documentCount = documentsProto.getDocumentsCount();
            // The target must name exactly one document; for example, a count of 2 fails here.
            x.Assert.hardAssert(documentCount == 1, "DocumentsTarget contained other than 1 document %d", Integer.valueOf(documentCount));
            s3.ResourcePath key = s3.ResourcePath.fromString(documentsProto.getDocuments(0));
            x.Assert.hardAssert(L0_2.isValidResourceName(key), "Tried to deserialize invalid key %s", key);
            // A key of exactly four segments is replaced with s3.ResourcePath.EMPTY; other keys go through
            // L0_2.extractLocalPath.
            if (key.segments.size() == 4) {
                key = s3.ResourcePath.EMPTY;
            } else {
                key = L0_2.extractLocalPath(key);
            }
            p3.Target query = new p3.Query(key, null).toTarget();
            p3.TargetWrapper queryTarget = new p3.TargetWrapper(query);
            return new TargetData(queryTarget, nextId, sequence, r3.QueryPurpose.LISTEN, version, lastVersion, token, null);
        }
        // A query target is rebuilt from its parent path and structured query.
        QueryTarget queryProto = targetProto.getQuery();
        p3.Target query = L0_2.decodeQueryTarget(queryProto.getParent(), queryProto.getStructuredQuery());
        p3.TargetWrapper queryTarget = new p3.TargetWrapper(query);
        return new TargetData(queryTarget, nextId, sequence, r3.QueryPurpose.LISTEN, version, lastVersion, token, null);
    }

    /**
     * Success is ignored; only `onFailure` touches the capture session.
     */
    @Override
    public void onSuccess(Object obj) {
    }

    /**
     * Reads the settings file wrapped by `target` as UTF-8 and parses it as one JSON object. A
     * missing file returns null, and any read or parse failure is logged and also returns null.
     */
    public JSONObject readCachedSettings() {
        FileInputStream fileInputStream = null;
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Checking for cached settings...", null);
        }
        try {
            File file = (File) target;
            // A missing file returns before any stream is opened.
            if (!file.exists()) {
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Settings file does not exist.", null);
                }
                return null;
            }

            fileInputStream = new FileInputStream(file);
            String readFromInputStream = T2.IoUtils.readUtf8(fileInputStream);
            return new JSONObject(readFromInputStream);
        } catch (Exception e) {
            Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e);
            return null;
        } finally {
            // Runs on every path, including the early return where `fileInputStream` is still
            // null.
            T2.IoUtils.closeQuietly(fileInputStream, "Error while closing settings cache file.");
        }
    }

    /**
     * Decides whether torch mode is needed for 3A updates and logs the decision.
     */
    public boolean shouldUseTorchFor3a() {
        Object obj = this.target;
        boolean useTorch = false;
        // A null target means the quirk was not present, so the answer is false and torch is not
        // used.
        if (obj != null) {
            r.CameraCharacteristicsCompat characteristics = ((TorchFlashRequiredFor3aUpdateQuirk) obj).cameraCharacteristics;
            boolean supported;
            // Torch is used unless the device is on API 28 or later and these characteristics support
            // the external-flash AE mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && q.AeModes.bestAeMode(characteristics, CameraMetadata.CONTROL_AE_MODE_ON_EXTERNAL_FLASH) == CameraMetadata.CONTROL_AE_MODE_ON_EXTERNAL_FLASH) {
                supported = true;
            } else {
                supported = false;
            }
            if (!supported) {
                useTorch = true;
            }
        }
        Logger.debug("UseFlashModeTorchFor3aUpdate", "shouldUseFlashModeTorch: " + useTorch);
        return useTorch;
    }

    /**
     * Runs a DeferredTaskRunnable (code 17) inside one database transaction labelled "build
     * overlays".
     */
    @Override
    public void run() {
        ((local.LocalDatabase) this.target).runInTransaction("build overlays", new app.backpress.DeferredTaskRunnable(this, 17));
    }

    /**
     * Applies a queued value at most once; both the take and the apply happen under the pending
     * holder's lock.
     */
    public void flushPendingUpdate() {
        PendingSetting setting = (PendingSetting) this.target;
        synchronized (setting.pending) {
            // `getAndSet(null)` takes and clears the queued value in one step, so a second flush
            // finds nothing to apply.
            Integer pending = setting.pending.getAndSet(null);
            if (pending != null) {
                int pendingValue = pending.intValue();
                // The value is applied only when the pending value differs from the current one.
                if (pendingValue != setting.getValue()) {
                    setting.applyValue();
                }
            }
        }
    }

    /**
     * Routes an error or event log by `kind` and by whether an app id (`str`) is present.
     */
    public void logEvent(String str, String str2, Bundle bundle) {
        switch (this.kind) {
            // On the client side the app id must be empty. The bundle is logged as an "_err" event
            // with origin "auto", and `str2` is not used.
            case 11:
                if (!TextUtils.isEmpty(str)) {
                    throw new IllegalStateException("Unexpected call on client side");
                }
                ((EventLog) this.target).logEvent("auto", "_err", bundle);
                break;
            default:
                // With no app id, `str2` is only written to a log channel, and only when a service
                // exists. Otherwise the work is handed to the client's worker as a DelegateTask
                // (code 13).
                if (TextUtils.isEmpty(str)) {
                    MeasurementService service = ((MeasurementClient) this.target).service;
                    if (service != null) {
                        MeasurementLog targetObj3 = service.log;
                        MeasurementService.checkInitialized(targetObj3);
                        targetObj3.f.log(str2, "AppId not known when logging event");
                    }
                } else {
                    ((MeasurementClient) this.target).worker().execute(new U4.DelegateTask(this, str, str2, bundle, 13));
                }
                break;
        }
    }

    /**
     * Must run on the measurement worker thread. It builds a relative URI from `str` and the
     * bundle, then stores it with the current time.
     */
    public void recordUrlEvent(String str, Bundle bundle) {
        MeasurementService service = (MeasurementService) this.target;
        Worker worker = service.worker;
        MeasurementService.checkInitialized(worker);
        // Fails when called off the worker thread, before anything is read or stored.
        worker.checkOnWorkerThread();
        // On the client side nothing is stored.
        if (service.isClientSide()) {
            return;
        }
        String strBuild = null;
        // Each bundle key becomes a query parameter read with `getString`. For example, path "p"
        // with a="1" gives "p?a=1". An empty bundle stores nothing.
        if (!bundle.isEmpty()) {
            Uri.Builder builder = new Uri.Builder();
            builder.path(str);
            for (String key : bundle.keySet()) {
                builder.appendQueryParameter(key, bundle.getString(key));
            }
            strBuild = builder.build().toString();
        }
        // Nothing is stored unless a non-empty URI string was built.
        if (TextUtils.isEmpty(strBuild)) {
            return;
        }
        StoredPreferences prefs = service.preferences;
        MeasurementService.checkInitialized(prefs);
        prefs.urlEvent.set(strBuild);
        // `getClass()` fails fast on a null clock; the time itself comes from
        // `System.currentTimeMillis`.
        service.clock.getClass();
        prefs.urlEventTime.set(System.currentTimeMillis());
    }

    /**
     * True only when a URL-event time is stored and more than the configured time-to-live has
     * passed since then.
     */
    public boolean isFetchExpired() {
        if (hasStoredTimestamp()) {
            MeasurementService service = (MeasurementService) this.target;
            service.clock.getClass();
            long currentTimeMillis = System.currentTimeMillis();
            StoredPreferences prefs = service.preferences;
            MeasurementService.checkInitialized(prefs);
            // For example, stored 1000, now 5000 and a TTL of 3000 give 4000 > 3000, so the fetch
            // is expired. An elapsed time exactly equal to the TTL is not expired.
            return currentTimeMillis - prefs.urlEventTime.get() > service.config.getLong(null, k2.Flags.urlEventTtl);
        }
        return false;
    }

    /**
     * A stored time of 0 or less counts as no timestamp.
     */
    public boolean hasStoredTimestamp() {
        MeasurementService service = (MeasurementService) this.target;
        StoredPreferences prefs = service.preferences;
        MeasurementService.checkInitialized(prefs);
        return prefs.urlEventTime.get() > 0;
    }

    /**
     * Picks a log channel from the 1-based level `i` and the two flags, then logs `str` with up to
     * three arguments from `list`.
     */
    @Override
    public void zza(int i, String str, List list, boolean z, boolean z2) {
        k2.LogChannel channel;
        ServiceLogger logger = (ServiceLogger) this.target;
        // Levels 2 and 5 use the flags to choose among three channels, with `z` taking priority
        // over `z2`. Level 3 and any unlisted level use channel `y`.
        switch (i - 1) {
            case 0:
                MeasurementLog targetObj = logger.service.log;
                MeasurementService.checkInitialized(targetObj);
                channel = targetObj.z;
                break;
            case 1:
                if (z) {
                    MeasurementLog targetObj2 = logger.service.log;
                    MeasurementService.checkInitialized(targetObj2);
                    channel = targetObj2.t;
                } else if (!z2) {
                    MeasurementLog targetObj3 = logger.service.log;
                    MeasurementService.checkInitialized(targetObj3);
                    channel = targetObj3.u;
                } else {
                    MeasurementLog targetObj4 = logger.service.log;
                    MeasurementService.checkInitialized(targetObj4);
                    channel = targetObj4.f;
                }
                break;
            case 2:
            default:
                MeasurementLog targetObj5 = logger.service.log;
                MeasurementService.checkInitialized(targetObj5);
                channel = targetObj5.y;
                break;
            case 3:
                MeasurementLog targetObj6 = logger.service.log;
                MeasurementService.checkInitialized(targetObj6);
                channel = targetObj6.A;
                break;
            case 4:
                if (z) {
                    MeasurementLog targetObj7 = logger.service.log;
                    MeasurementService.checkInitialized(targetObj7);
                    channel = targetObj7.w;
                } else if (!z2) {
                    MeasurementLog targetObj8 = logger.service.log;
                    MeasurementService.checkInitialized(targetObj8);
                    channel = targetObj8.x;
                } else {
                    MeasurementLog targetObj9 = logger.service.log;
                    MeasurementService.checkInitialized(targetObj9);
                    channel = targetObj9.v;
                }
                break;
        }
        // One argument goes through the two-value overload with the argument first. Two or three
        // arguments follow `str`.
        int size = list.size();
        if (size == 1) {
            channel.log(list.get(0), str);
            return;
        }
        if (size == 2) {
            channel.log(str, list.get(0), list.get(1));
        } else if (size != 3) {
            channel.log(str);
        } else {
            channel.log(str, list.get(0), list.get(1), list.get(2));
        }
    }

    /**
     * General constructor: `i` must be the kind matching the methods that will be called on `obj`.
     */
    public DelegateHolder(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Kind 29. It creates the "flutter/navigation" channel with the JSON codec and installs a
     * NavigationHandler (code 15) as its call handler.
     */
    public DelegateHolder(q4.BinaryMessenger messenger) {
        this.kind = 29;
        k2.MethodChannel handler = new k2.MethodChannel(messenger, "flutter/navigation", z4.JsonMethodCodec.INSTANCE, 28);
        this.target = handler;
        handler.setMethodCallHandler(new k2.NavigationHandler(15));
    }

    /**
     * Kind 2. The target is the settings JSON file inside the store's files directory, which
     * `readCachedSettings` reads.
     */
    public DelegateHolder(Z2.FileStore fileStore) {
        this.kind = 2;
        File file = fileStore.filesDir;
        this.target = new File(file, "com.crashlytics.settings.json");
    }

    /**
     * Kind 25. The target is the torch quirk from `quirks` and may be null, which
     * `shouldUseTorchFor3a` handles.
     */
    public DelegateHolder(B0.Quirks quirks) {
        this.kind = 25;
        this.target = quirks.get(TorchFlashRequiredFor3aUpdateQuirk.class);
    }

    /**
     * Kind 20. On API 28 and later the camera must be non-null, or `requireNonNull` throws. Older
     * APIs wrap the camera with the handler's parameters.
     */
    public DelegateHolder(CameraDevice cameraDevice, Handler handler) {
        this.kind = 20;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.target = new r.CameraDeviceCompat28(Objects.requireNonNull(cameraDevice), null);
        } else {
            this.target = new r.CameraDeviceCompat(cameraDevice, new r.HandlerParams(handler));
        }
    }

    /**
     * Kind 24 stores the extra-cropping device quirk; every other kind starts with an empty
     * SparseIntArray.
     */
    public DelegateHolder(int i) {
        this.kind = i;
        switch (i) {
            case 24:
                this.target = t.DeviceQuirks.quirks.get(ExtraCroppingQuirk.class);
                break;
            default:
                this.target = new SparseIntArray();
                break;
        }
    }

    /**
     * Builds one index segment per field, in field order, parsing each path from server format. A
     * query with no fields gives an empty list.
     */
    public static ArrayList toSortOrders(O3.FieldIndex query) {
        ArrayList arrayList = new ArrayList();
        for (O3.IndexedField orderProto : query.getFields()) {
            s3.FieldPath field = s3.FieldPath.fromServerFormat(orderProto.getFieldPath());
            // Order kind 2 is the default; a value mode of 2 gives 3, and an ascending
            // direction gives 1.
            int i = 2;
            if (q.EnumCodes.codeEquals(orderProto.getValueMode(), 2)) {
                i = 3;
            } else if (orderProto.getOrder().equals(O3.Direction.ASCENDING)) {
                i = 1;
            }
            arrayList.add(new s3.IndexSegment(i, field));
        }
        return arrayList;
    }

    /**
     * Walks `i` items into rows of capacity `i2`, counting full rows in `i4` and items in the open
     * row in `i3`.
     */
    public static int countWrappedRows(int i, int i2) {
        int i3 = 0;
        int i4 = 0;
        for (int i5 = 0; i5 < i; i5++) {
            i3++;
            if (i3 == i2) {
                i4++;
                i3 = 0;
            } else if (i3 > i2) {
                i4++;
                i3 = 1;
            }
        }
        // One more row is counted only when the open row cannot take another item. For example,
        // i=5 and i2=2 end with 2 full rows and 1 open item, and 1+1 > 2 is false, so the result
        // is 2. With i2=0 each item counts once plus one, so i=3 gives 4.
        return i3 + 1 > i2 ? i4 + 1 : i4;
    }

    /**
     * Kind 9. A string of exactly one character is mapped by `ConsentCodes.fromChar`; null, empty
     * or longer strings give UNINITIALIZED.
     */
    public static DelegateHolder fromSingleChar(String str) {
        return new DelegateHolder(
                !TextUtils.isEmpty(str) && str.length() <= 1
                        ? ConsentCodes.fromChar(str.charAt(0))
                        : ConsentStatus.UNINITIALIZED,
                9);
    }
}
