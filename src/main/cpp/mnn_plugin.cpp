// libmnn_plugin: the native half of MnnPlugin. Models run through MNN's Interpreter; images are
// decoded with stb_image.
#include <jni.h>
#include <MNN/ImageProcess.hpp>
#include <MNN/Interpreter.hpp>
#define STB_IMAGE_IMPLEMENTATION
#define STBI_ONLY_JPEG
#define STBI_ONLY_PNG
#include <stb_image.h>
#include <algorithm>
#include <cmath>
#include <map>
#include <mutex>
#include <numeric>
#include <stdexcept>

using namespace MNN;

namespace {

struct Model {
    std::shared_ptr<Interpreter> interpreter;
    Session* session;
    CV::ImageFormat format;
    float mean[4] = {0, 0, 0, 0};
    float normal[4] = {1, 1, 1, 1};
    // One run at a time on this model's session
    std::mutex lock;
};

std::mutex modelsLock;
std::map<int, std::shared_ptr<Model>> models;
int nextModelId = 0;

int channelsOf(int format) {
    switch (format) {
        case CV::RGBA: case CV::BGRA: return 4;
        case CV::RGB: case CV::BGR: return 3;
        case CV::GRAY: return 1;
        default: return 0;
    }
}

// A model's output for one image, with what it takes to map input pixels back to the image's
struct Inference {
    std::vector<float> values;
    std::vector<int> shape;
    int imageWidth, imageHeight, inputWidth, inputHeight;
    // The region of the image that was scaled to the input
    float x, y, width, height;
};

// Decodes the image, fits it to the NCHW input in the model's format and runs the session
Inference infer(JNIEnv* env, jint modelId, jbyteArray imageBuffer, bool centerCrop) {
    std::shared_ptr<Model> model;
    {
        std::lock_guard<std::mutex> guard(modelsLock);
        auto found = models.find(modelId);
        if (found == models.end()) throw std::invalid_argument("Unknown model id");
        model = found->second;
    }
    std::vector<stbi_uc> bytes(env->GetArrayLength(imageBuffer));
    env->GetByteArrayRegion(imageBuffer, 0, bytes.size(), (jbyte*)bytes.data());
    Inference result;
    int components;
    std::unique_ptr<stbi_uc, void (*)(void*)> pixels(
        stbi_load_from_memory(bytes.data(), bytes.size(), &result.imageWidth, &result.imageHeight, &components, 4),
        stbi_image_free);
    if (!pixels) throw std::invalid_argument("Image does not decode");

    std::lock_guard<std::mutex> guard(model->lock);
    Tensor* input = model->interpreter->getSessionInput(model->session, nullptr);
    int channels = input->shape()[1], height = input->shape()[2], width = input->shape()[3];
    result.inputWidth = width;
    result.inputHeight = height;
    result.width = result.imageWidth;
    result.height = result.imageHeight;
    if (centerCrop) {
        // The largest centred region with the input's aspect ratio
        float scale = std::min(result.width / width, result.height / height);
        result.width = width * scale;
        result.height = height * scale;
    }
    result.x = (result.imageWidth - result.width) / 2;
    result.y = (result.imageHeight - result.height) / 2;

    static const int order[5][4] = {{0, 1, 2, 3}, {0, 1, 2}, {2, 1, 0}, {0}, {2, 1, 0, 3}};
    Tensor inputHost(input, Tensor::CAFFE);
    float* data = inputHost.host<float>();
    for (int y = 0; y < height; y++) {
        int sourceY = std::min(result.imageHeight - 1, int(result.y + (y + 0.5f) * result.height / height));
        for (int x = 0; x < width; x++) {
            int sourceX = std::min(result.imageWidth - 1, int(result.x + (x + 0.5f) * result.width / width));
            const stbi_uc* pixel = pixels.get() + 4 * (sourceY * result.imageWidth + sourceX);
            for (int c = 0; c < channels; c++) {
                float value = model->format == CV::GRAY
                    ? 0.299f * pixel[0] + 0.587f * pixel[1] + 0.114f * pixel[2]
                    : pixel[order[model->format][c]];
                data[(c * height + y) * width + x] = (value - model->mean[c]) * model->normal[c];
            }
        }
    }
    input->copyFromHostTensor(&inputHost);
    model->interpreter->runSession(model->session);
    Tensor* output = model->interpreter->getSessionOutput(model->session, nullptr);
    Tensor outputHost(output, Tensor::CAFFE);
    output->copyToHostTensor(&outputHost);
    result.values.assign(outputHost.host<float>(), outputHost.host<float>() + outputHost.elementSize());
    result.shape = output->shape();
    return result;
}

// Builds a Java array of kotlin.Pair(classId, second), with second made by makeSecond(i)
template <typename MakeSecond>
jobjectArray pairs(JNIEnv* env, const std::vector<int>& classIds, MakeSecond makeSecond) {
    jclass integer = env->FindClass("java/lang/Integer");
    jmethodID valueOf = env->GetStaticMethodID(integer, "valueOf", "(I)Ljava/lang/Integer;");
    jclass pair = env->FindClass("kotlin/Pair");
    jmethodID init = env->GetMethodID(pair, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    jobjectArray array = env->NewObjectArray(classIds.size(), pair, nullptr);
    for (size_t i = 0; i < classIds.size(); i++) {
        jobject first = env->CallStaticObjectMethod(integer, valueOf, classIds[i]);
        jobject second = makeSecond(i);
        jobject element = env->NewObject(pair, init, first, second);
        env->SetObjectArrayElement(array, i, element);
        env->DeleteLocalRef(first);
        env->DeleteLocalRef(second);
        env->DeleteLocalRef(element);
    }
    return array;
}

// Runs body, turning a C++ exception into a Java one so that MnnPlugin answers ERROR
template <typename Body>
jobjectArray guarded(JNIEnv* env, Body body) {
    try {
        return body();
    } catch (const std::exception& e) {
        env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
        return nullptr;
    }
}

struct Box {
    int classId;
    float confidence, x0, y0, x1, y1;
};

float iou(const Box& a, const Box& b) {
    float width = std::max(0.f, std::min(a.x1, b.x1) - std::max(a.x0, b.x0));
    float height = std::max(0.f, std::min(a.y1, b.y1) - std::max(a.y0, b.y0));
    float intersection = width * height;
    float areas = (a.x1 - a.x0) * (a.y1 - a.y0) + (b.x1 - b.x0) * (b.y1 - b.y0);
    return intersection > 0 ? intersection / (areas - intersection) : 0;
}

} // namespace

extern "C" JNIEXPORT jint JNICALL
Java_com_welvono_mnn_1plugin_MnnPlugin_00024Companion_nativeInitializeModel(
    JNIEnv* env, jobject, jbyteArray modelBuffer, jfloatArray mean, jfloatArray normal, jint format,
    jint precision, jboolean useGpu, jstring cachePath) {
    jbyte* bytes = env->GetByteArrayElements(modelBuffer, nullptr);
    std::shared_ptr<Interpreter> interpreter(
        Interpreter::createFromBuffer(bytes, env->GetArrayLength(modelBuffer)), Interpreter::destroy);
    env->ReleaseByteArrayElements(modelBuffer, bytes, JNI_ABORT);
    if (!interpreter) return -1;
    if (cachePath != nullptr) {
        const char* path = env->GetStringUTFChars(cachePath, nullptr);
        interpreter->setCacheFile(path);
        env->ReleaseStringUTFChars(cachePath, path);
    }
    BackendConfig backendConfig;
    backendConfig.precision = (BackendConfig::PrecisionMode)precision;
    ScheduleConfig config;
    config.type = useGpu ? MNN_FORWARD_OPENCL : MNN_FORWARD_CPU;
    config.backupType = MNN_FORWARD_CPU;
    config.backendConfig = &backendConfig;
    Session* session = interpreter->createSession(config);
    if (session == nullptr || interpreter->getSessionInput(session, nullptr)->shape()[1] != channelsOf(format)) return -1;

    auto model = std::make_shared<Model>();
    model->interpreter = interpreter;
    model->session = session;
    model->format = (CV::ImageFormat)format;
    env->GetFloatArrayRegion(mean, 0, std::min(4, (int)env->GetArrayLength(mean)), model->mean);
    env->GetFloatArrayRegion(normal, 0, std::min(4, (int)env->GetArrayLength(normal)), model->normal);
    std::lock_guard<std::mutex> guard(modelsLock);
    models[nextModelId] = model;
    return nextModelId++;
}

extern "C" JNIEXPORT void JNICALL
Java_com_welvono_mnn_1plugin_MnnPlugin_00024Companion_nativeReleaseModel(JNIEnv*, jobject, jint modelId) {
    // A run in progress keeps its own reference, so the model is freed when that run ends
    std::lock_guard<std::mutex> guard(modelsLock);
    models.erase(modelId);
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welvono_mnn_1plugin_MnnPlugin_00024Companion_nativeModelClassification(
    JNIEnv* env, jobject, jint modelId, jbyteArray imageBuffer, jboolean softmax, jboolean centerCrop) {
    return guarded(env, [&] {
        std::vector<float> scores = infer(env, modelId, imageBuffer, centerCrop).values;
        if (softmax) {
            float top = *std::max_element(scores.begin(), scores.end()), sum = 0;
            for (float& score : scores) sum += score = std::exp(score - top);
            for (float& score : scores) score /= sum;
        }
        std::vector<int> classIds(scores.size());
        std::iota(classIds.begin(), classIds.end(), 0);
        std::stable_sort(classIds.begin(), classIds.end(), [&](int a, int b) { return scores[a] > scores[b]; });
        jclass floatClass = env->FindClass("java/lang/Float");
        jmethodID valueOf = env->GetStaticMethodID(floatClass, "valueOf", "(F)Ljava/lang/Float;");
        return pairs(env, classIds, [&](size_t i) {
            return env->CallStaticObjectMethod(floatClass, valueOf, scores[classIds[i]]);
        });
    });
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welvono_mnn_1plugin_MnnPlugin_00024Companion_nativeModelYoloDetection(
    JNIEnv* env, jobject, jint modelId, jbyteArray imageBuffer, jboolean centerCrop,
    jfloat confidenceThreshold, jfloat iouThreshold, jint maxDetections) {
    return guarded(env, [&] {
        Inference result = infer(env, modelId, imageBuffer, centerCrop);
        // YOLOv8's layout: [1, 4 + classes, candidates], each candidate a centre, a size, then class scores
        if (result.shape.size() != 3 || result.shape[1] < 5) throw std::invalid_argument("Not a YOLO output");
        int classes = result.shape[1] - 4, count = result.shape[2];
        auto at = [&](int row, int candidate) { return result.values[row * count + candidate]; };
        std::vector<Box> candidates;
        for (int j = 0; j < count; j++) {
            int best = 0;
            for (int k = 1; k < classes; k++) if (at(4 + k, j) > at(4 + best, j)) best = k;
            if (at(4 + best, j) < confidenceThreshold) continue;
            float cx = at(0, j), cy = at(1, j), w = at(2, j), h = at(3, j);
            candidates.push_back({best, at(4 + best, j), cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2});
        }
        std::stable_sort(candidates.begin(), candidates.end(),
                         [](const Box& a, const Box& b) { return a.confidence > b.confidence; });
        std::vector<Box> kept;
        for (const Box& box : candidates) {
            if ((int)kept.size() >= maxDetections) break;
            if (std::none_of(kept.begin(), kept.end(), [&](const Box& other) {
                    return other.classId == box.classId && iou(other, box) > iouThreshold;
                })) kept.push_back(box);
        }
        // Back from input pixels to the image's, undoing the scaling and the crop
        float scaleX = result.width / result.inputWidth, scaleY = result.height / result.inputHeight;
        auto mapX = [&](float x) { return std::clamp(result.x + x * scaleX, 0.f, (float)result.imageWidth); };
        auto mapY = [&](float y) { return std::clamp(result.y + y * scaleY, 0.f, (float)result.imageHeight); };
        std::vector<int> classIds;
        for (const Box& box : kept) classIds.push_back(box.classId);
        return pairs(env, classIds, [&](size_t i) {
            const Box& box = kept[i];
            float values[5] = {box.confidence, mapX(box.x0), mapY(box.y0), mapX(box.x1), mapY(box.y1)};
            jfloatArray array = env->NewFloatArray(5);
            env->SetFloatArrayRegion(array, 0, 5, values);
            return (jobject)array;
        });
    });
}
